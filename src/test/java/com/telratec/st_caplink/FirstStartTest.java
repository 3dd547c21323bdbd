package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class FirstStartTest {

    @Test
    public void firstStartLeadsThroughActivationDatabaseDevicesAndAdminToTheMainMenu() throws Exception {
        startToMainMenu();
    }
}
