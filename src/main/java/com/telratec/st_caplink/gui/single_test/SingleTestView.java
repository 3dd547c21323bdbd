package com.telratec.st_caplink.gui.single_test;

import com.airhacks.afterburner.views.FXMLView;

/**
 * {@link FXMLView} url derrived from convention over configuration.
 */
public class SingleTestView extends FXMLView {

}
