/*
 * Tests the results, statistics, workstation and information screens through AppDriver helpers,
 * which reach a presenter and its private fields by view name and poll with waitFor until a
 * condition holds. The application is started once, and the tests run in name order on the same
 * stored data, so each depends on the ones before it: a expects no results yet, b stores two runs,
 * c deletes one shown result, d exports what is left, and e adds two more runs before counting.
 * run() puts results into storage as single capacity steps so the screens have something to query.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.TestPlanManager;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.utils.ResultTableValue;
import com.telratec.st_caplink.utils.StatisticsTableValue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import javax.measure.unit.SI;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Results, statistics, workstation and information screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsAndInformationTest {

    /**
     * Runs once for the whole class, so plans and results stored by one test are still there in
     * the next.
     */
    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        startToMainMenu();
    }

    /** One measured run of a capacity step, stored as the program stores it. */
    static void run(TestPlan plan, String dutId, boolean pass) throws Exception {
        // Each call adds a new capacity step to the plan, so a plan grows by one step per run.
        // Each run also gets a fresh run ID from the DAO factory, so the two calls in b show as
        // two separate groups in the results table.
        CapacityTest step = new CapacityTest(DevicePluginManagerSingleton.getInstance().getDevicePluginByName("Simulated Meter"));
        plan.add(step);
        FinalDeviceTestResults result = new FinalDeviceTestResults(pass, 4.7e-6, 4.7e-6, 4.7e-6, "LAST", SI.FARAD,
                ST_Caplink.getTheDAOFactory().generateRunID(), "Admin");
        result.setDutID(dutId);
        step.setTestplan(plan);
        step.setFinalTestResult(result);
    }

    /**
     * The presenter is looked up again on every call, so the lambdas given to waitFor read the
     * current table each time they are polled.
     */
    static TreeTableView<?> table(String view) {
        return field(presenter(view), "treeTableView");
    }

    @Test
    public void a_statisticsOfAPeriodWithoutResultsSaySo() throws Exception {
        // Going through the menu presenter's statisticsClicked handler checks that this handler
        // itself switches the screen.
        show("ResultsMenuView");
        call(presenter("ResultsMenuView"), "statisticsClicked");
        assertEquals("StatisticsView", showing());
        // An empty table shows a Label as its placeholder, so the message is read from there. This
        // only holds while nothing is stored yet, which the name order guarantees because a runs
        // before b.
        waitFor(() -> table("StatisticsView").getPlaceholder() instanceof Label
                && "There are no results this week.".equals(((Label) table("StatisticsView").getPlaceholder()).getText()), "this week's statistics");
        // After getTodaysResults the placeholder text must change to the one for today, which
        // shows the period was switched.
        call(presenter("StatisticsView"), "getTodaysResults");
        waitFor(() -> table("StatisticsView").getPlaceholder() instanceof Label
                && "There are no results today.".equals(((Label) table("StatisticsView").getPlaceholder()).getText()), "the empty statistics");
    }

    @Test
    public void b_resultsAreGroupedByRunAndFilteredByDutIdAndDate() throws Exception {
        TestPlan plan = new TestPlan("Results plan");
        plan.setSelectID("RP");
        // fx takes a callable that returns a value, so a block that only acts ends with return
        // null.
        fx(() -> {
            TestPlanManager.getInstance().addTestPlan(plan);
            return null;
        });
        run(plan, "A-100", true);
        run(plan, "B-200", false);

        // the searches run in the background; the table is changed on the JavaFX thread only
        List<String> offThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The listeners are attached before the results screen is opened, so every change the
        // searches make to the rows or to the placeholder is seen. A change made off the JavaFX
        // application thread is recorded in a CopyOnWriteArrayList, because it may be written from
        // a background thread while the test thread reads it at the end.
        fx(() -> {
            TreeItem<?> root = field(presenter("ResultsView"), "root");
            // ObservableList has addListener overloads for both ListChangeListener and
            // InvalidationListener, so the lambda needs this cast to pick one.
            root.getChildren().addListener((javafx.beans.InvalidationListener) o -> {
                if (!javafx.application.Platform.isFxApplicationThread()) offThread.add("rows");
            });
            table("ResultsView").placeholderProperty().addListener(o -> {
                if (!javafx.application.Platform.isFxApplicationThread()) offThread.add("placeholder");
            });
            return null;
        });
        show("ResultsMenuView");
        call(presenter("ResultsMenuView"), "resultsClicked");
        assertEquals("ResultsView", showing());
        // Two runs with different run IDs give two top-level rows.
        waitFor(() -> table("ResultsView").getRoot().getChildren().size() == 2, "two runs");
        ResultTableValue group = (ResultTableValue) table("ResultsView").getRoot().getChildren().get(0).getValue();
        assertEquals("Admin", group.getUserName().get());

        // Only "A-100" contains "A-1", so the filter leaves a single row, and that row must be
        // A-100 and not B-200.
        type("ResultsView", "txtSearchField", "A-1");
        waitFor(() -> table("ResultsView").getRoot().getChildren().size() == 1
                && "A-100".equals(((ResultTableValue) table("ResultsView").getRoot().getChildren().get(0).getValue()).getDUTID().get()), "the filtered run");

        // All results were made today, so searching by yesterday's date must leave no rows and
        // show the Label placeholder.
        fx(() -> {
            ((RadioButton) field(presenter("ResultsView"), "rdnBtnByDate")).setSelected(true);
            ((DatePicker) field(presenter("ResultsView"), "datePicker")).setValue(LocalDate.now().minusDays(1));
            return null;
        });
        fire("ResultsView", "btnSearch");
        waitFor(() -> table("ResultsView").getRoot().getChildren().isEmpty() && table("ResultsView").getPlaceholder() instanceof Label, "no results yesterday");
        // Both runs come back although "A-1" is still typed in the search field, so in date mode
        // the text filter is not applied.
        fx(() -> {
            ((DatePicker) field(presenter("ResultsView"), "datePicker")).setValue(LocalDate.now());
            return null;
        });
        fire("ResultsView", "btnSearch");
        waitFor(() -> table("ResultsView").getRoot().getChildren().size() == 2, "today's runs");

        // a click while a search still runs leaves the window responding
        java.util.concurrent.atomic.AtomicBoolean searching = field(presenter("ResultsView"), "isSearching");
        // Setting isSearching to true makes the presenter behave as if a search were still
        // running. The click must then return within 500 ms, so it cannot be waiting for that
        // search. The flag is reset afterwards so the next search can run and fill the table
        // again.
        searching.set(true);
        long start = System.currentTimeMillis();
        fire("ResultsView", "btnSearch");
        assertTrue(System.currentTimeMillis() - start < 500);
        searching.set(false);
        waitFor(() -> table("ResultsView").getRoot().getChildren().size() == 2, "today's runs");
        // List.equals compares elements, so an empty CopyOnWriteArrayList equals List.of(). The
        // assertion therefore means no change to the rows or the placeholder happened off the
        // JavaFX thread.
        assertEquals(List.of(), offThread);
    }

    @Test
    public void c_selectedResultsAreDeletedAfterTheConfirmation() throws Exception {
        // The run is expanded and its first child row is selected, which is a single result and
        // not the run's group row. Each run holds only one result, so deleting that result after
        // the "✓" confirmation empties the run and its group goes away, and storage holds one
        // result fewer.
        int before = ST_Caplink.getTheDAOFactory().getTestResults().size();
        fx(() -> {
            @SuppressWarnings("unchecked")
            TreeTableView<ResultTableValue> t = (TreeTableView<ResultTableValue>) table("ResultsView");
            TreeItem<ResultTableValue> run = t.getRoot().getChildren().get(0);
            run.setExpanded(true);
            t.getSelectionModel().select(run.getChildren().get(0));
            return null;
        });
        fire("ResultsView", "btnDelete");
        answer("✓");
        waitFor(() -> table("ResultsView").getRoot().getChildren().size() == 1, "the run to disappear");
        assertEquals(before - 1, ST_Caplink.getTheDAOFactory().getTestResults().size());
    }

    /** Writes the shown table as save()/export() do with the file and filter the native file chooser hands back. */
    static void saveAs(String view, String writer, File file) throws Exception {
        // Reflection calls the presenter's private writer method with a chosen file, so the native
        // file chooser is never opened. getDeclaredMethod looks only at methods declared in the
        // presenter's own class.
        Object presenter = presenter(view);
        fx(() -> {
            java.lang.reflect.Method m = presenter.getClass().getDeclaredMethod(writer, File.class);
            m.setAccessible(true);
            return m.invoke(presenter, file);
        });
    }

    /**
     * getPhysicalNumberOfRows counts only the rows that exist in the sheet. The workbook is closed
     * by the try-with-resources.
     */
    static int xlsxRows(File file) throws Exception {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(file)) {
            return book.getSheetAt(0).getPhysicalNumberOfRows();
        }
    }

    @Test
    public void d_theShownResultsAreExportedToCsvAndXlsx() throws Exception {
        File csv = new File("results.csv").getAbsoluteFile();
        File xlsx = new File("results.xlsx").getAbsoluteFile();
        saveAs("ResultsView", "saveToCSV", csv);
        saveAs("ResultsView", "saveToXLSX", xlsx);
        // Every remaining group's children are counted, and a collapsed group still has its
        // children. After b and c there is one group with one result, so shown is 1 and the CSV
        // must have 2 lines: the header and one result.
        int shown = fx(() -> table("ResultsView").getRoot().getChildren().stream().mapToInt(run -> run.getChildren().size()).sum());
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(shown + 1, lines.size());
        // The fields are quoted: the first data line starts with the plan name, and the shown DUT
        // ID appears as a quoted field between commas.
        assertTrue(lines.get(1).startsWith("\"Results plan\","));
        String dutId = fx(() -> ((ResultTableValue) table("ResultsView").getRoot().getChildren().get(0).getValue()).getDUTID().get());
        assertTrue(lines.get(1).contains(",\"" + dutId + "\","));
        // The XLSX sheet has the same rows as the CSV, a header plus one row per shown result.
        assertEquals(shown + 1, xlsxRows(xlsx));
    }

    @Test
    public void e_statisticsCountPassedAndFailedPerDeviceStep() throws Exception {
        TestPlan plan = TestPlanManager.getInstance().getTestPlans().get(0);
        run(plan, "C-300", true);
        run(plan, "D-400", false);
        show("ResultsMenuView");
        call(presenter("ResultsMenuView"), "statisticsClicked");
        // getAllResults applies no date limit, so every stored result is counted.
        call(presenter("StatisticsView"), "getAllResults");
        int stored = ST_Caplink.getTheDAOFactory().getTestResults().size();
        // all results are of the one capacity step: its row counts every one of them
        waitFor(() -> !table("StatisticsView").getRoot().getChildren().isEmpty() && count(0) + count(1) == stored, "the statistics");
        // C-300 passed and D-400 failed, so neither count can be 0.
        assertTrue(count(0) >= 1 && count(1) >= 1);

        // the export writes the plan's counts, then each step named with its plan
        File csv = new File("statistics.csv").getAbsoluteFile();
        // The header comes first, then the plan's row with its quoted passed and failed counts.
        // Every line after those two is a step row named with its plan, one for each capacity step
        // that run() added.
        saveAs("StatisticsView", "saveToCSV", csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("\"Results plan\",\"" + count(0) + "\",\"" + count(1) + "\"", lines.get(1));
        assertEquals(lines.size() - 2, lines.stream().filter(l -> l.startsWith("\"Results plan/[Capacity Test]\",")).count());
        File xlsx = new File("statistics.xlsx").getAbsoluteFile();
        saveAs("StatisticsView", "saveToXLSX", xlsx);
        // The XLSX sheet has one row for each CSV line.
        assertEquals(lines.size(), xlsxRows(xlsx));
    }

    /** The passed (0) or failed (1) count of the first statistics row. */
    static int count(int column) {
        // The counts are held as strings, so they are parsed. Any column other than 0 reads the
        // failed count.
        StatisticsTableValue row = (StatisticsTableValue) table("StatisticsView").getRoot().getChildren().get(0).getValue();
        return Integer.parseInt((column == 0 ? row.getPassProperty() : row.getFailProperty()).get());
    }

    @Test
    public void f_theWorkstationLeadsBackOrLogsOutAndExitFollowsTheRole() throws Exception {
        show("MainMenuView");
        fire("MainMenuView", "workstationBtn");
        // For Admin the exit button in the workstation screen is enabled.
        assertFalse(((Node) field(presenter("WorkstationView"), "exitBtn")).isDisable());
        fire("WorkstationView", "backBtn");
        assertEquals("MainMenuView", showing());
        fire("MainMenuView", "workstationBtn");
        // Logging out leads to the login screen. The test logs in again as Admin so the next test
        // still runs as a logged-in user.
        fire("WorkstationView", "logoutBtn");
        assertEquals("LoginView", showing());
        LoginTest.logInAs("Admin", "admin123");
        assertEquals("MainMenuView", showing());
    }

    @Test
    public void g_informationShowsTheLicencesTheDevicesAndTheDataFiles() throws Exception {
        show("MainMenuView");
        fire("MainMenuView", "informationBtn");
        fire("InformationView", "softwareBtn");
        assertEquals("SoftwareView", showing());
        // The licence page loads in the WebView after the click, so its title is polled rather
        // than read at once.
        waitFor(() -> {
            Object title = ((WebView) field(presenter("SoftwareView"), "webViewLicenses")).getEngine().getTitle();
            return "Open source licences".equals(title);
        }, "the licence page");
        fire("SoftwareView", "btnBack");
        fire("InformationView", "hardwareBtn");
        // The list of supported devices must hold exactly the one loaded plugin.
        assertEquals(java.util.List.of("Simulated Meter"), ((ListView<?>) field(presenter("HardwareView"), "lstSupportedDevices")).getItems());
        fire("HardwareView", "btnBack");
        fire("InformationView", "debugBtn");
        assertEquals("DebugView", showing());
        // The debug screen must have no buttons in its container.
        assertTrue(((VBox) field(presenter("DebugView"), "btnContainer")).getChildren().isEmpty());
    }
}
