/*
 * Starts the application to its main menu against a local PostgreSQL database and checks that a
 * test plan survives a round trip through it. The public schema is dropped with CASCADE and
 * recreated over plain JDBC first, so any table the later steps use has to be created by the
 * application's own start. The plan is built through the editor helpers of TestPlanEditorTest and
 * then read back from storage.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * A new machine set up through the database form against a PostgreSQL server on this machine
 * (role and database steol, made by .ci/run), its schema emptied first.
 */
public class PostgresStartTest {

    /**
     * The JDBC wipe and the application start both use this URL, so they act on the same database.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/steol";

    @Test
    public void theFormCreatesTheTablesAndAPlanWithAStepIsStoredAndReadBack() throws Exception {
        // The try-with-resources closes the statement and the connection, so the drop and the
        // recreate are done before the application opens its own connection.
        try (Connection c = DriverManager.getConnection(URL, "steol", "steol"); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA public CASCADE");
            s.execute("CREATE SCHEMA public");
        }
        // The driver class, the URL and the Hibernate dialect must all fit PostgreSQL, or the
        // start cannot reach or talk to this database.
        startToMainMenu("org.postgresql.Driver", URL, "org.hibernate.dialect.PostgreSQL10Dialect");
        assertEquals("Admin", fx(ST_Caplink::getCurrentUser));

        fire("MainMenuView", "testByTestplanBtn");
        fire("SelectTestPlanView", "btnEditTestplans");
        TestPlanEditorTest.createPlan("Plan P", "P1");
        TestPlanEditorTest.addStep("Plan P", "Simulated Meter", "Capacity test");
        // The plan read back from storage must keep its select ID and its single capacity step,
        // and the step must keep the default "LAST" as its evaluated value.
        TestPlan stored = TestPlanEditorTest.stored(TestPlanEditorTest.plan("Plan P"));
        assertEquals("P1", stored.getSelectID());
        assertEquals(1, stored.size());
        assertTrue(stored.get(0) instanceof CapacityTest);
        assertEquals("LAST", ((DeviceTestParameterList) TestPlanRunTest.parameter(stored.get(0), "Evaluated Value")).getChosenVal());
    }
}
