/*
 * Runs test plans end to end on the Simulated Meter device plugin and checks what they leave
 * behind: step outcomes, results stored under a run ID, the day counters in the application
 * properties, and files written by export steps. Plans are built in code by newPlan and small step
 * builders, then started through the main menu, the manual plan list and Start; waitForTheEnd
 * polls the execution presenter's testPlanFinished flag. The tests run in name order and share one
 * application. The counter values, the property counts and the stored results each test checks
 * therefore depend on the runs before it, and a run's results are picked out by its run ID.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.TestPlanManager;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.logic.ConditionalGoToStep;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Running test plans on the stand-in meter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestPlanRunTest {

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        startToMainMenu();
    }

    static TestPlan newPlan(String name, String id) throws Exception {
        // The plan is registered with TestPlanManager while still empty; the builders below add
        // their steps afterwards to this same plan object.
        TestPlan plan = new TestPlan(name);
        plan.setSelectID(id);
        fx(() -> {
            TestPlanManager.getInstance().addTestPlan(plan);
            return null;
        });
        return plan;
    }

    static CapacityTest capacity(TestPlan plan, double lower, double upper) {
        // Each capacity step is bound to the plugin named Simulated Meter, and the limits are set
        // directly as the parameters' set values.
        CapacityTest step = new CapacityTest(DevicePluginManagerSingleton.getInstance().getDevicePluginByName("Simulated Meter"));
        step.getLowerLimit().setSetVal(lower);
        step.getUpperLimit().setSetVal(upper);
        plan.add(step);
        return step;
    }

    @SuppressWarnings("unchecked")
    static <T extends DeviceTestParameter> T parameter(TestStep step, String name) {
        // The cast is unchecked, so a wrong target type only fails where the caller uses the
        // value; get throws when no parameter has that name.
        return (T) step.getTestParameters().stream().filter(p -> name.equals(p.getParameterName())).findFirst().get();
    }

    /**
     * The presenter that holds the step list and the finished flag of a plan run.
     */
    static Object execution() {
        return presenter("TestPlanExecutionView");
    }

    static void startFromTheList(TestPlan plan) throws Exception {
        show("MainMenuView");
        fire("MainMenuView", "testByTestplanBtn");
        // Manual selection opens the editor's plan list, whose selection decides which plan Start
        // runs.
        fire("SelectTestPlanView", "btnSelectManually");
        fx(() -> {
            ListView<TestPlan> plans = field(presenter("TestPlanView"), "lstTestPlans");
            plans.getSelectionModel().select(plan);
            return null;
        });
        fire("TestPlanView", "btnStart");
        assertEquals("TestPlanExecutionView", showing());
    }

    static void waitForTheEnd() throws Exception {
        // The flag belongs to the execution presenter and is polled until it reads true.
        waitFor(() -> ((java.util.concurrent.atomic.AtomicBoolean) field(execution(), "testPlanFinished")).get(), "the end of the run");
    }

    static List<FinalDeviceTestResults> resultsOf(TestPlan plan) {
        // && binds before ||, so a result counts for the plan when its step is one of the plan's
        // steps, or, whatever its step, when its run ID equals the plan's.
        return ST_Caplink.getTheDAOFactory().getTestResults().stream()
                .filter(r -> r.getTestStep() != null && plan.contains(r.getTestStep()) || r.getRunID() == plan.getRunID())
                .collect(Collectors.toList());
    }

    static String status() {
        // The first child of the status box is the label read for Measuring..., canceled and the
        // final verdict.
        HBox statusBox = field(presenter("ExecutedTestStepView"), "statusBox");
        return ((Label) statusBox.getChildren().get(0)).getText();
    }

    static String counter() {
        // The day's run count as the main window shows it; across the tests it reads 1 after the
        // first run, 2 after the second and 3 after the scanned one.
        return ((Label) field(presenter("MainWindowView"), "lblTestNo")).getText();
    }

    @Test
    public void a_aPlanOfTwoDeviceStepsRunsInOrderAndPassesUnderOneRunId() throws Exception {
        TestPlan plan = newPlan("Two steps", "R1");
        CapacityTest first = capacity(plan, 4.0e-6, 5.0e-6);
        CapacityTest second = capacity(plan, 1.0e-6, 2.0e-6);
        startFromTheList(plan);
        waitForTheEnd();
        assertTrue(first.wasSuccesful() && second.wasSuccesful());
        // A lower result ID for the first step shows that it was stored first.
        assertTrue(first.getFinalTestResult().getResult_id() < second.getFinalTestResult().getResult_id());
        ListView<TestStep> list = field(execution(), "testStepLst");
        assertTrue(list.getItems().stream().allMatch(TestStep::isFinished));
        // of each step's live values only the last is kept
        settle();
        assertEquals(1, (int) fx(() -> first.getCurrentValues().size()));

        List<FinalDeviceTestResults> stored = ST_Caplink.getTheDAOFactory().getTestResults();
        List<FinalDeviceTestResults> run = stored.stream().filter(r -> r.getRunID() == first.getFinalTestResult().getRunID()).collect(Collectors.toList());
        // Both steps share one run ID, so exactly two stored results belong to it.
        assertEquals(2, run.size());
        assertTrue(run.stream().allMatch(r -> r.getResult() && "Admin".equals(r.getUserName())));
        assertEquals("1", counter());
        assertEquals("1", ST_Caplink.getTheProps().getProperty("todaysPassedTestNo"));
    }

    @Test
    public void b_aPlanWhoseLimitsExcludeTheReadingFails() throws Exception {
        TestPlan plan = newPlan("Tight", "R2");
        // The reading of 4.5135e-6 F misses the window from 4.69e-6 to 4.71e-6.
        capacity(plan, 4.69e-6, 4.71e-6);
        startFromTheList(plan);
        waitForTheEnd();
        assertFalse(plan.get(0).wasSuccesful());
        assertEquals("1", ST_Caplink.getTheProps().getProperty("todaysFailedTestNo"));
        assertEquals("2", counter());

        // the counter's popover: the day's runs, passed and failed
        Object main = presenter("MainWindowView");
        // A synthesized primary click with a click count of 1 on the counter box opens the popover
        // whose labels are read next.
        fx(() -> {
            ((Node) field(main, "testCountBox")).fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED,
                    0, 0, 0, 0, javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        // Two runs so far: one passed and one failed.
        assertEquals("2", fx(() -> ((Label) field(main, "popUpNrOfTestNo")).getText()));
        assertEquals("1", fx(() -> ((Label) field(main, "popUpNrOfPassed")).getText()));
        assertEquals("1", fx(() -> ((Label) field(main, "popUpNrOfFailed")).getText()));
    }

    /**
     * Used twice by the scan test, so it starts from the main menu each time.
     */
    static void openSelectById() throws Exception {
        show("MainMenuView");
        fire("MainMenuView", "testByTestplanBtn");
        fire("SelectTestPlanView", "btnSelectByID");
        assertEquals("SelectByIDView", showing());
    }

    static void scan(String text) throws Exception {
        // Firing an ActionEvent on the field runs its action handler, as pressing Enter after a
        // scan would.
        type("SelectByIDView", "txtID", text);
        fx(() -> {
            ((TextField) field(presenter("SelectByIDView"), "txtID")).fireEvent(new javafx.event.ActionEvent());
            return null;
        });
    }

    @Test
    public void c_aPlanIsRunByItsScannedIdAfterTheConfirmation() throws Exception {
        TestPlan plan = newPlan("By ID", "ID-42");
        capacity(plan, 4.0e-6, 5.0e-6);
        openSelectById();
        scan("ID-99");
        // No plan has the ID ID-99.
        assertEquals("The test plan with the ID \"ID-99\" was not found.", notificationText());
        answer("✓");

        // only the part between the bounds of the scanned text is the ID
        fireIn(presenter("SelectByIDView"), "btnSettings");
        assertEquals("BarcodeView", showing());
        fx(() -> {
            javafx.scene.control.Spinner<Integer> begin = field(presenter("BarcodeView"), "spBeginning");
            javafx.scene.control.Spinner<Integer> end = field(presenter("BarcodeView"), "spEnding");
            ((javafx.scene.control.CheckBox) field(presenter("BarcodeView"), "chbBeginning")).setSelected(true);
            ((javafx.scene.control.CheckBox) field(presenter("BarcodeView"), "chbEnding")).setSelected(true);
            // The values are typed into the spinners' editors; going back stores them, as the
            // property check after Back shows.
            begin.getEditor().setText("3");
            end.getEditor().setText("8");
            return null;
        });
        fire("BarcodeView", "btnBack");
        assertEquals("SelectByIDView", showing());
        assertEquals("3", ST_Caplink.getTheProps().getProperty("SelectByIDInputBeginning"));

        // With beginning 3 and end 8, the ID is characters 3 to 7 of XX-ID-42-2026, that is ID-42,
        // the plan's ID.
        scan("XX-ID-42-2026");
        // The confirmation names the plan found, and confirming it starts the run.
        assertTrue(notificationText().contains("By ID"));
        answer("✓");
        waitFor(() -> "TestPlanExecutionView".equals(com.telratec.st_caplink.gui.SceneFactorySingleton.getInstance().getNameOfShowingView()), "the run");
        waitForTheEnd();
        assertTrue(plan.get(0).wasSuccesful());
        assertEquals("3", counter());

        // a scan shorter than the bounds is an ID that is not found
        openSelectById();
        // XX has two characters, fewer than the beginning bound of 3, so the ID taken from it is
        // empty.
        scan("XX");
        assertEquals("The test plan with the ID \"\" was not found.", notificationText());
        answer("✓");
    }

    @Test
    public void d_stoppingARunLeavesTheRemainingStepsAndShowsCanceled() throws Exception {
        TestPlan plan = newPlan("Stopped", "R4");
        capacity(plan, 4.0e-6, 5.0e-6);
        CapacityTest second = capacity(plan, 4.0e-6, 5.0e-6);
        startFromTheList(plan);
        // Stop is pressed while the first step is still measuring.
        waitFor(() -> "Measuring...".equals(status()), "the first measurement");
        fire("ExecutedTestStepView", "btnStop");
        waitFor(() -> "canceled".equals(status()), "canceled");
        // The wait gives a late result time to appear before both steps are checked for having
        // none.
        Thread.sleep(1500);
        assertNull(second.getFinalTestResult());
        assertNull(plan.get(0).getFinalTestResult());
    }

    @Test
    public void e_logicStepsWaitForTheOperatorAndSetTheDutId() throws Exception {
        TestPlan plan = newPlan("Logic", "R5");
        EnterDUTId dut = new EnterDUTId();
        plan.add(dut);
        InstructionStep instruction = new InstructionStep();
        ((DeviceTestParameterText) parameter(instruction, "Instruction")).setTextValue("Insert the part");
        ((DeviceTestParameterNumeric<?>) parameter(instruction, "Blocking Time")).setSetVal(0);
        // A blocking time of 0 still leaves the instruction waiting for Continue, as checked
        // below.
        plan.add(instruction);
        PauseStep pause = new PauseStep();
        ((DeviceTestParameterNumeric<?>) parameter(pause, "Time")).setSetVal(1);
        // A pause of one second, which ends without the operator.
        plan.add(pause);
        TextFieldStep text = new TextFieldStep();
        ((DeviceTestParameterText) parameter(text, "Name")).setTextValue("Batch");
        ((DeviceTestParameterNumeric<?>) parameter(text, "Minimal Length")).setSetVal(4);
        // Values shorter than four characters are refused: abc has three and is refused, while
        // L-0815 has six.
        plan.add(text);
        capacity(plan, 4.0e-6, 5.0e-6);
        ExportToTableFileStep table = new ExportToTableFileStep();
        File folder = new File("exports").getAbsoluteFile();
        folder.mkdirs();
        ((com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath) parameter(table, "Export Path")).setTextValue(folder.getPath());
        plan.add(table);

        // the steps' progress, shown by a bound bar, changes on the JavaFX thread only
        List<String> offThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Only the four logic steps that involve the operator get the listener, and a change
        // reported off the JavaFX thread records the step's name.
        for (TestStep step : List.of(dut, instruction, pause, text)) {
            step.getProgressProperty().addListener(o -> {
                if (!javafx.application.Platform.isFxApplicationThread()) offThread.add(step.toString());
            });
        }
        startFromTheList(plan);
        // the DUT ID
        waitFor(() -> field(presenter("ExecutedTestStepView"), "txtdutID") != null
                && ((Node) field(presenter("ExecutedTestStepView"), "txtdutID")).getScene() != null, "the DUT ID field");
        // submit writes into txtdutID and presses Set; the text field step later in the plan is
        // fed the same way.
        submit("DUT-7");
        // the instruction waits for its confirmation
        waitFor(() -> instruction == field(presenter("ExecutedTestStepView"), "testStep")
                || instruction == ((com.telratec.st_caplink.gui.single_test.step.SingleTestStepPresenter) presenter("ExecutedTestStepView")).getTestStep(), "the instruction");
        // Half a second later the instruction must still be unfinished, which shows that it waits.
        Thread.sleep(500);
        assertFalse(instruction.isFinished());
        pressButton("Continue");
        waitFor(pause::isFinished, "the pause to end by itself");
        // the text field refuses a short value
        waitFor(() -> text == ((com.telratec.st_caplink.gui.single_test.step.SingleTestStepPresenter) presenter("ExecutedTestStepView")).getTestStep(), "the text field");
        Thread.sleep(300);
        submit("abc");
        assertEquals("The value is too short.", notificationText());
        answer("✓");
        submit("L-0815");
        waitForTheEnd();

        List<FinalDeviceTestResults> stored = ST_Caplink.getTheDAOFactory().getTestResults();
        // Index 4 is the capacity step, after the DUT ID, instruction, pause and text field steps,
        // and its run ID selects this run's results.
        int runId = plan.get(4).getFinalTestResult().getRunID();
        List<FinalDeviceTestResults> run = stored.stream().filter(r -> r.getRunID() == runId).collect(Collectors.toList());
        assertTrue(run.size() >= 5);
        // The DUT ID entered first is carried by every stored result of the run.
        assertTrue(run.stream().allMatch(r -> "DUT-7".equals(r.getDutID())));
        // the step joins folder and name with a Windows separator, as the program runs on Windows
        File csv = new File(folder.getPath() + "\\_results_.csv");
        assertTrue(Files.readString(csv.toPath()).contains("DUT-7"));
        // An empty list means that no listener saw a progress change off the JavaFX thread.
        assertEquals(List.of(), offThread);
    }

    @Test
    public void f_exportStepsWriteTheReportAndTheTableFiles() throws Exception {
        TestPlan plan = newPlan("Report", "R6");
        capacity(plan, 4.0e-6, 5.0e-6);
        File folder = new File("reports").getAbsoluteFile();
        folder.mkdirs();
        com.telratec.st_caplink.testplan.teststeps.logic.ExportToPDFStep pdf = new com.telratec.st_caplink.testplan.teststeps.logic.ExportToPDFStep();
        ((com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath) parameter(pdf, "Export Path")).setTextValue(folder.getPath());
        plan.add(pdf);
        ExportToTableFileStep xlsx = new ExportToTableFileStep();
        ((com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath) parameter(xlsx, "Export Path")).setTextValue(folder.getPath());
        ((DeviceTestParameterList) parameter(xlsx, "File Type")).setChosenVal("XLSX");
        // This table step writes XLSX instead of the CSV of the previous test, into the same
        // folder as the report.
        plan.add(xlsx);
        startFromTheList(plan);
        waitForTheEnd();
        assertTrue(pdf.wasSuccesful() && xlsx.wasSuccesful());

        // The report is read back with PDFBox, and its extracted text is searched.
        File report = new File(folder.getPath() + "\\_protocol.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load(report)) {
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(doc);
            assertTrue(text.contains("Test plan: Report"));
            assertTrue(text.contains("Capacity"));
        }
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new File(folder.getPath() + "\\_results_.xlsx"))) {
            // Two rows after the first run; the second run of the same plan must add one more.
            assertEquals(2, book.getSheetAt(0).getPhysicalNumberOfRows());
        }
        // the next run adds its row to the same workbook
        startFromTheList(plan);
        waitForTheEnd();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new File(folder.getPath() + "\\_results_.xlsx"))) {
            assertEquals(3, book.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }

    @Test
    public void g_aRepeatedPlanShowsTheQuickResultsAndResumeStartsTheNextRound() throws Exception {
        TestPlan plan = newPlan("Repeat", "R7");
        // The capacity step misses its tight window, so the round ends with Not all steps passed,
        // the quick results table and a Resume button.
        capacity(plan, 4.69e-6, 4.71e-6);
        plan.add(new com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan());
        // Read before the run; the check after Resume compares against it.
        String before = fx(TestPlanRunTest::counter);
        startFromTheList(plan);
        assertEquals("Not all steps passed", notificationText());
        answer("✓");
        assertTrue(((Node) field(execution(), "btnResume")).isVisible());
        javafx.scene.control.TableView<?> table = field(presenter("QuickResultsTableView"), "quickResultsTable");
        assertFalse(table.getItems().isEmpty());
        int firstRun = plan.get(0).getFinalTestResult().getRunID();

        fire("TestPlanExecutionView", "btnResume");
        waitFor(() -> plan.get(0).getFinalTestResult() != null && plan.get(0).getFinalTestResult().getRunID() != firstRun, "the next round");
        // The counter grows by two: one for the first round and one for the resumed round.
        assertEquals(Integer.parseInt(before) + 2, Integer.parseInt(fx(TestPlanRunTest::counter)));
        // Stop ends the resumed round before the second part of the test starts the plan again.
        fire("ExecutedTestStepView", "btnStop");

        // Back from the quick results ends that run's wait: a later Resume starts one round only
        startFromTheList(plan);
        assertEquals("Not all steps passed", notificationText());
        answer("✓");
        // Back leaves the waiting run, and the plan is then started once more.
        fire("TestPlanExecutionView", "btnBack");
        startFromTheList(plan);
        assertEquals("Not all steps passed", notificationText());
        answer("✓");
        String beforeResume = fx(TestPlanRunTest::counter);
        int lastRun = plan.get(0).getFinalTestResult().getRunID();
        fire("TestPlanExecutionView", "btnResume");
        waitFor(() -> plan.get(0).getFinalTestResult() != null && plan.get(0).getFinalTestResult().getRunID() != lastRun, "the next round");
        Thread.sleep(500);
        // Only one round is added, where a second waiting run would have raised the count by two.
        assertEquals(Integer.parseInt(beforeResume) + 1, Integer.parseInt(fx(TestPlanRunTest::counter)));
        fire("ExecutedTestStepView", "btnStop");
    }

    @Test
    public void h_aRunIdWithSeveralResultsCountsAsUsed() throws Exception {
        // Groups the stored results by run ID and takes one with more than one result, such as the
        // two-step run of the first test; get throws when there is none.
        int runId = ST_Caplink.getTheDAOFactory().getTestResults().stream()
                .collect(Collectors.groupingBy(FinalDeviceTestResults::getRunID, Collectors.counting()))
                .entrySet().stream().filter(e -> e.getValue() > 1).findFirst().get().getKey();
        assertTrue(((com.telratec.st_caplink.daofactories.JpaDAOFactory) ST_Caplink.getTheDAOFactory()).checkIfRunIDExists(runId));
        // A negative run ID is not in use.
        assertFalse(((com.telratec.st_caplink.daofactories.JpaDAOFactory) ST_Caplink.getTheDAOFactory()).checkIfRunIDExists(-5));
    }

    static CapacityTest named(CapacityTest step, String name) {
        ((DeviceTestParameterText) parameter(step, "Testname")).setTextValue(name);
        // The name makes the step's label the name followed by [C], the form in which goTo refers
        // to it.
        return step;
    }

    @Test
    public void i_aTextFieldThatChecksItsValueRefusesAStoredOne() throws Exception {
        // A result carrying LOT-1 is stored first, so that value already counts as used.
        ST_Caplink.getTheDAOFactory().createObject(new FinalDeviceTestResults(true, 0, "LOT-1", "Admin"));
        TestPlan plan = newPlan("Lot", "R9");
        TextFieldStep text = new TextFieldStep();
        ((DeviceTestParameterText) parameter(text, "Name")).setTextValue("Lot");
        ((DeviceTestParameterBool) parameter(text, "Check if value already used")).setVal(true);
        plan.add(text);
        startFromTheList(plan);
        waitFor(() -> text == ((com.telratec.st_caplink.gui.single_test.step.SingleTestStepPresenter) presenter("ExecutedTestStepView")).getTestStep(), "the text field");
        Thread.sleep(300);
        // The used value is refused, and the step stays open for another entry.
        submit("LOT-1");
        assertEquals("Lot is already stored.", notificationText());
        answer("✓");
        assertFalse(text.isFinished());
        submit("LOT-2");
        waitForTheEnd();
        // The accepted value is stored as the step's other result.
        assertEquals("LOT-2", text.getFinalTestResult().getOtherResult());
    }

    static ConditionalGoToStep goTo(TestPlan plan, String dependsOn, String target) {
        ConditionalGoToStep step = new ConditionalGoToStep();
        plan.add(step);
        // Called after the step joins the plan, so the choice lists can hold the labels of the
        // plan's steps, from which the next two lines choose.
        step.updateTestStepParameters(plan);
        ((DeviceTestParameterList) parameter(step, "Depends on")).setChosenVal(dependsOn);
        ((DeviceTestParameterList) parameter(step, "Go to")).setChosenVal(target);
        return step;
    }

    @Test
    public void j_conditionalGoToJumpsBackOnlyWhenItsStepMissesTheCondition() throws Exception {
        TestPlan plan = newPlan("Jump", "R10");
        named(capacity(plan, 4.69e-6, 4.71e-6), "C1");
        // C1 has the tight window and fails, so this go-to jumps back to it.
        ConditionalGoToStep retry = goTo(plan, "C1 [C]", "C1 [C]");
        named(capacity(plan, 4.0e-6, 5.0e-6), "C2");
        goTo(plan, "C2 [C]", "C1 [C]");
        startFromTheList(plan);
        waitForTheEnd();
        // C1 fails, the first step jumps back to it once; C2 passes, the second step goes on
        int runId = retry.getFinalTestResult().getRunID();
        List<FinalDeviceTestResults> run = ST_Caplink.getTheDAOFactory().getTestResults().stream()
                .filter(r -> r.getRunID() == runId).collect(Collectors.toList());
        // Five results in the run, two of them C1's failures.
        assertEquals(5, run.size());
        assertEquals(2, run.stream().filter(r -> !r.getResult()).count());

        // a jump back over a go-to step resets the step after it too, which runs again
        TestPlan over = newPlan("Jump over", "R16");
        named(capacity(over, 4.0e-6, 5.0e-6), "C3");
        goTo(over, "C3 [C]", "C3 [C]");
        named(capacity(over, 4.69e-6, 4.71e-6), "C4");
        ConditionalGoToStep back = goTo(over, "C4 [C]", "C3 [C]");
        startFromTheList(over);
        waitForTheEnd();
        List<FinalDeviceTestResults> overRun = run(back.getFinalTestResult().getRunID());
        // Six results in the run, two of them C4's failures.
        assertEquals(6, overRun.size());
        assertEquals(2, overRun.stream().filter(r -> !r.getResult()).count());
    }

    @Test
    public void k_anAutoTextFieldCountsUpWithEachPassedRun() throws Exception {
        TestPlan plan = newPlan("Serials", "R11");
        capacity(plan, 4.0e-6, 5.0e-6);
        GeneratedTextFieldStep serial = new GeneratedTextFieldStep();
        ((DeviceTestParameterText) parameter(serial, "Name")).setTextValue("Serial");
        ((DeviceTestParameterText) parameter(serial, "Prefix")).setTextValue("SN-");
        ((DeviceTestParameterList) parameter(serial, "Use")).setChosenVal("Incremented value only");
        plan.add(serial);
        // Each passed run issues the next value, padded to three digits by the default length.
        for (String expected : new String[] {"SN-001", "SN-002"}) {
            startFromTheList(plan);
            waitForTheEnd();
            waitFor(() -> serial.getTestParameters().stream().anyMatch(p -> "Value".equals(p.getParameterName())
                    && expected.equals(((DeviceTestParameterText) p).getTextValue())), expected);
        }
        // After two passed runs the stored increment is 2.
        assertEquals("2", ST_Caplink.getTheProps().getProperty("testplan.Serials.Serial.incrementVal"));

        // a reset ends the run; the next one issues the start value again, here unpadded
        ((DeviceTestParameterBool) parameter(serial, "Reset Increment")).setVal(true);
        startFromTheList(plan);
        // as the operator does, the next run starts only once the step has failed and shows the prefix alone;
        // the generation hands its value on inside the step's lock, so taking the lock waits for its end
        waitFor(() -> serial.getFinalTestResult() != null && !serial.getFinalTestResult().getResult()
                && "SN-".equals(((DeviceTestParameterText) parameter(serial, "Value")).getTextValue()), "the reset");
        // Taking and releasing the monitor also makes the generation's writes visible to this
        // thread.
        synchronized (serial) { }
        // The reset sets the stored increment back to 0.
        assertEquals("0", ST_Caplink.getTheProps().getProperty("testplan.Serials.Serial.incrementVal"));
        ((DeviceTestParameterNumeric<?>) parameter(serial, "Incremented value length")).setSetVal(0);
        // A length of 0 turns the padding off, so the next value is SN-1.
        startFromTheList(plan);
        waitForTheEnd();
        waitFor(() -> serial.getTestParameters().stream().anyMatch(p -> "Value".equals(p.getParameterName())
                && "SN-1".equals(((DeviceTestParameterText) p).getTextValue())), "SN-1");
    }

    static InstructionStep instruction(TestPlan plan, boolean confirm) {
        InstructionStep step = new InstructionStep();
        ((DeviceTestParameterNumeric<?>) parameter(step, "Blocking Time")).setSetVal(0);
        ((DeviceTestParameterBool) parameter(step, "Continue on Confirm")).setVal(confirm);
        // With confirm false the instruction goes on by itself, as the jump test relies on; with
        // true it waits for the operator.
        plan.add(step);
        return step;
    }

    static List<FinalDeviceTestResults> run(int runId) {
        return ST_Caplink.getTheDAOFactory().getTestResults().stream().filter(r -> r.getRunID() == runId).collect(Collectors.toList());
    }

    @Test
    public void l_conditionalGoToJumpsBackToALogicStep() throws Exception {
        TestPlan plan = newPlan("Jump to logic", "R12");
        instruction(plan, false);
        named(capacity(plan, 4.69e-6, 4.71e-6), "C1");
        // C1 fails its tight window, so the go-to jumps back to the instruction, which runs a
        // second time and stores a second result.
        ConditionalGoToStep back = goTo(plan, "C1 [C]", "[Instruction]");
        startFromTheList(plan);
        waitForTheEnd();
        assertTrue(back.wasSuccesful());
        assertEquals(2, run(back.getFinalTestResult().getRunID()).stream().filter(r -> r.getTestStep() instanceof InstructionStep).count());
    }

    @Test
    public void m_backDuringARunEndsItAndTheNextRunRunsEachStepOnce() throws Exception {
        TestPlan waiting = newPlan("Waiting", "R13");
        InstructionStep step = instruction(waiting, true);
        startFromTheList(waiting);
        waitFor(() -> step == ((com.telratec.st_caplink.gui.single_test.step.SingleTestStepPresenter) presenter("ExecutedTestStepView")).getTestStep(), "the instruction");
        Thread.sleep(300);
        // Back while the instruction waits returns to the plan list and asks a question starting
        // with Delete, which X declines.
        fire("TestPlanExecutionView", "btnBack");
        assertEquals("TestPlanView", showing());
        assertTrue(notificationText().startsWith("Delete"));
        answer("X");
        // The interrupted instruction still ends, recording a failure.
        waitFor(() -> step.getFinalTestResult() != null, "the instruction to end");
        assertFalse(step.wasSuccesful());

        TestPlan next = newPlan("After back", "R14");
        CapacityTest first = capacity(next, 4.0e-6, 5.0e-6);
        CapacityTest second = capacity(next, 4.0e-6, 5.0e-6);
        startFromTheList(next);
        waitForTheEnd();
        Thread.sleep(1500); // a step started twice would store its second result by now
        assertTrue(first.wasSuccesful() && second.wasSuccesful());
        // Two results for two steps, so each step ran once.
        assertEquals(2, run(first.getFinalTestResult().getRunID()).size());

        // a stop ends a pause that waits for its confirmation, which then records a failure
        TestPlan pausing = newPlan("Pausing", "R17");
        PauseStep pause = new PauseStep();
        ((DeviceTestParameterNumeric<?>) parameter(pause, "Time")).setSetVal(0);
        ((DeviceTestParameterBool) parameter(pause, "Continue on Confirm")).setVal(true);
        // Time 0 with continue on confirm makes the pause wait for the operator until the stop.
        pausing.add(pause);
        startFromTheList(pausing);
        waitFor(() -> pause == ((com.telratec.st_caplink.gui.single_test.step.SingleTestStepPresenter) presenter("ExecutedTestStepView")).getTestStep(), "the pause");
        Thread.sleep(300);
        fire("ExecutedTestStepView", "btnStop");
        waitFor(() -> pause.getFinalTestResult() != null, "the pause to end");
        assertFalse(pause.wasSuccesful());
    }

    @Test
    public void n_theCountersOfANewDayStartAtZeroAndAMissingOneStopsNoOther() throws Exception {
        // the main window of a start on a later day
        ST_Caplink.saveProperty("lastDateDay", "an earlier day");
        // A stored last day that is not today makes the new main window reset the day's counters,
        // as the three checks below expect.
        Object laterStart = fx(() -> new com.telratec.st_caplink.gui.main_window.MainWindowView().getPresenter());
        // The extra presenter is taken off the event bus, so it no longer receives events from
        // later runs.
        ST_Caplink.getEventBus().unregister(laterStart);
        assertEquals("0", ST_Caplink.getTheProps().getProperty("todaysTestNo"));
        assertEquals("0", ST_Caplink.getTheProps().getProperty("todaysPassedTestNo"));
        assertEquals("0", ST_Caplink.getTheProps().getProperty("todaysFailedTestNo"));

        // a passed run where no failed count is stored still adds to the stored total
        ST_Caplink.getTheProps().remove("todaysFailedTestNo");
        // Read before the run, so the check afterwards expects exactly one more.
        int totalPassed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("totalPassedTestNo"));
        TestPlan plan = newPlan("Counted", "R15");
        capacity(plan, 4.0e-6, 5.0e-6);
        startFromTheList(plan);
        waitForTheEnd();
        assertEquals(String.valueOf(totalPassed + 1), ST_Caplink.getTheProps().getProperty("totalPassedTestNo"));
    }

    static void submit(String value) throws Exception {
        fx(() -> {
            // The same txtdutID field serves the DUT ID step and the text field steps alike.
            TextField field = field(presenter("ExecutedTestStepView"), "txtdutID");
            field.setText(value);
            return null;
        });
        // Set hands the typed value to the waiting step.
        pressButton("Set");
    }

    static void pressButton(String text) throws Exception {
        fx(() -> {
            Pane values = field(presenter("ExecutedTestStepView"), "valBox");
            Button b = find(values, text);
            // A missing button fails the test at once instead of waiting.
            if (b == null) {
                throw new AssertionError("no button " + text);
            }
            b.fire();
            return null;
        });
        settle();
    }

    static Button find(Node node, String text) {
        // Returns the first matching button in depth-first order, descending only into Parent
        // nodes, or null when no node below has that text.
        if (node instanceof Button && text.equals(((Button) node).getText())) {
            return (Button) node;
        }
        if (node instanceof javafx.scene.Parent) {
            for (Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
                Button b = find(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
