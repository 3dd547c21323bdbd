/*
 * Drives the single-test screen of the running application through the static helpers of
 * AppDriver, measuring one part with a step from the Simulated Meter tab. The class setup reaches
 * the main menu once, and before each test the menu's single-step button opens the screen again.
 * pickStep presses a step button and fills the limit spinners of the parameter form. The tests
 * then press Start, poll the status label of the execution view, and read stored results back
 * through the DAO factory to compare counts before and after a run.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import eu.hansolo.tilesfx.Tile;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Measuring one part with a single device step of the stand-in meter. */
public class SingleTestTest {

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        startToMainMenu();
    }

    @Before
    public void openTheSingleTestScreen() throws Exception {
        // Showing the main menu first gives each test the same starting screen, whatever the
        // previous test left showing.
        show("MainMenuView");
        fire("MainMenuView", "testBySingleStepBtn");
        assertEquals("SingleTestView", showing());
    }

    static List<FinalDeviceTestResults> results() {
        // Reads every stored result through the DAO factory; tests compare its size before and
        // after a run and take the last entry as the newest.
        return ST_Caplink.getTheDAOFactory().getTestResults();
    }

    static void pickCapacityTest(double lower, double upper) throws Exception {
        // The capacity step is the first button of the tab, as the first test checks.
        pickStep(0, lower, upper);
    }

    /** Picks a step of the stand-in's tab and sets its limits (0 = none) on the parameter form. */
    static void pickStep(int index, double lower, double upper) throws Exception {
        fx(() -> {
            TabPane tabs = field(presenter("SingleTestView"), "tabPane");
            // The first tab's content is a ScrollPane whose content is the VBox of step buttons,
            // so the index counts buttons in their shown order.
            VBox steps = (VBox) ((ScrollPane) tabs.getTabs().get(0).getContent()).getContent();
            ((Button) steps.getChildren().get(index)).fire();
            return null;
        });
        assertEquals("ParameterView", showing());
        fx(() -> {
            GridPane grid = field(presenter("ParameterView"), "parameterGrid");
            for (Node n : grid.getChildren()) {
                // Only spinners with a tooltip are looked at, and the tooltip text, not the grid
                // position, tells the lower limit from the upper; a spinner with any other tooltip
                // keeps its value.
                if (n instanceof Spinner && ((Spinner<?>) n).getTooltip() != null) {
                    @SuppressWarnings("unchecked")
                    Spinner<Double> spinner = (Spinner<Double>) n;
                    if (spinner.getTooltip().getText().equals("Lower Limit")) {
                        spinner.getValueFactory().setValue(lower);
                    } else if (spinner.getTooltip().getText().equals("Upper Limit")) {
                        spinner.getValueFactory().setValue(upper);
                    }
                }
            }
            return null;
        });
    }

    static String status() {
        // The first child of the status box is the label whose text the tests poll, such as
        // Measuring..., PASSED or FAILED.
        HBox statusBox = field(presenter("ExecutedTestStepView"), "statusBox");
        return ((Label) statusBox.getChildren().get(0)).getText();
    }

    @Test
    public void theSingleTestScreenHasATabWithAButtonForEachStepOfTheStandIn() throws Exception {
        TabPane tabs = field(presenter("SingleTestView"), "tabPane");
        assertEquals("Simulated Meter", tabs.getTabs().get(0).getText());
        VBox steps = (VBox) ((ScrollPane) tabs.getTabs().get(0).getContent()).getContent();
        // Ten buttons, one for each step of the meter's tab.
        assertEquals(10, steps.getChildren().size());
        assertEquals("Capacity test", ((Button) steps.getChildren().get(0)).getText());
    }

    @Test
    public void aCapacityTestWithinItsLimitsShowsLiveValuesAndPassesAndIsStored() throws Exception {
        int before = results().size();
        pickCapacityTest(4.0e-6, 5.0e-6);
        fire("ParameterView", "btnStart");
        assertEquals("ExecutedTestStepView", showing());
        // The run ends on another thread, so the test polls the status label until it reads
        // PASSED.
        waitFor(() -> "PASSED".equals(status()), "PASSED");
        Object executed = presenter("ExecutedTestStepView");
        assertEquals(1.0, ((ProgressBar) field(executed, "testProgressBar")).getProgress(), 1e-9);
        Tile gauge = field(executed, "firstValTile");
        // The gauge shows the reading scaled to microfarads, so 4.5135e-6 F lies between 4 and 5
        // on it.
        assertTrue(gauge.getValue() > 4.0 && gauge.getValue() < 5.0);

        List<FinalDeviceTestResults> results = results();
        assertEquals(before + 1, results.size());
        FinalDeviceTestResults result = results.get(results.size() - 1);
        assertTrue(result.getResult());
        assertEquals("F", result.getUnitStr());
        assertNotEquals(0, result.getRunID());
        assertEquals("Admin", result.getUserName());
        // The expected reading is 4.5e-6 times 1.003, that is 4.5135e-6 F, inside the 4.0e-6 to
        // 5.0e-6 limits.
        assertEquals(4.5e-6 * 1.003, result.getMeasuredLastVal(), 1e-12);
    }

    @Test
    public void limitsThatExcludeTheReadingFailAndAreStoredAsFailed() throws Exception {
        // The window from 4.69e-6 to 4.71e-6 excludes the reading of 4.5135e-6 F, so the step
        // fails.
        pickCapacityTest(4.69e-6, 4.71e-6);
        fire("ParameterView", "btnStart");
        waitFor(() -> "FAILED".equals(status()), "FAILED");
        List<FinalDeviceTestResults> results = results();
        assertFalse(results.get(results.size() - 1).getResult());
    }

    @Test
    public void limitsTheWrongWayRoundShowTheErrorAndRunNothing() throws Exception {
        int before = results().size();
        pickCapacityTest(5.0e-6, 4.0e-6);
        fire("ParameterView", "btnStart");
        // With the lower limit above the upper, Start only raises this notification: the form
        // stays showing and the result count is unchanged.
        assertEquals("The limits are wrong-the upper limit is below the lower limit.", notificationText());
        assertEquals("ParameterView", showing());
        assertEquals(before, results().size());
        // Confirming the notification closes it before the next test opens the screen again.
        answer("✓");
    }

    @Test
    public void stoppingAMeasurementStoresNoResultAndReturnsToTheSingleTestScreen() throws Exception {
        int before = results().size();
        pickCapacityTest(4.0e-6, 5.0e-6);
        fire("ParameterView", "btnStart");
        waitFor(() -> "Measuring...".equals(status()), "the measurement");
        fire("ExecutedTestStepView", "btnStop");
        assertEquals("SingleTestView", showing());
        // The pause gives a late result time to be stored, so an unchanged count shows that none
        // arrives after the stop.
        Thread.sleep(1500);
        assertEquals(before, results().size());
    }

    @Test
    public void anInsulationStepsVoltageTileShowsTheSetVoltage() throws Exception {
        // Button 6 with both limits left at 0; the test expects this step to pass.
        pickStep(6, 0, 0);
        fire("ParameterView", "btnStart");
        waitFor(() -> "PASSED".equals(status()), "PASSED");
        Tile voltage = field(presenter("ExecutedTestStepView"), "secValTile");
        assertEquals(500.0, voltage.getCurrentValue(), 1e-6); // the value the tile shows
    }
}
