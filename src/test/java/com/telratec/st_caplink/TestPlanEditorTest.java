/*
 * Exercises the test plan editor of the running application, reached once from the main menu
 * through the plan selection screen. The tests run in name order and share their state: Plan A is
 * created and renamed to Plan B, then Plan C and Plan D join, steps are added, edited, moved and
 * copied, and the last test removes every plan, so each test builds on what the earlier ones left.
 * Helpers read the editor's plan list and step accordion and compare the labels shown on screen
 * with the steps read back from the database. That comparison is how each test checks that the
 * editor stores every change at once.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFilePath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.TestPlanManager;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.utils.TestPlanXmlUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The test plan editor: plans and their steps, stored at once. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestPlanEditorTest {

    @BeforeClass
    public static void startAndOpenTheEditor() throws Exception {
        startToMainMenu();
        fire("MainMenuView", "testByTestplanBtn");
        assertEquals("SelectTestPlanView", showing());
        fire("SelectTestPlanView", "btnEditTestplans");
        assertEquals("TestPlanView", showing());
    }

    static Object editor() {
        return presenter("TestPlanView");
    }

    static ListView<TestPlan> plans() {
        // Looked up by the presenter's field name, as are the other editor controls in this class.
        return field(editor(), "lstTestPlans");
    }

    static Accordion accordion() {
        return field(editor(), "accordionPane");
    }

    static List<String> planNames() throws Exception {
        return fx(() -> plans().getItems().stream().map(TestPlan::getTestplanname).collect(Collectors.toList()));
    }

    static TestPlan plan(String name) throws Exception {
        // Returns the first plan in the list with that name, or null when none has it.
        return fx(() -> plans().getItems().stream().filter(p -> name.equals(p.getTestplanname())).findFirst().orElse(null));
    }

    static void select(String name) throws Exception {
        TestPlan plan = plan(name);
        fx(() -> {
            plans().getSelectionModel().select(plan);
            return null;
        });
        // Callers read the accordion right after selecting, so the selection is followed by
        // settle.
        settle();
    }

    /** The plan as the database holds it: its stored name, ID and steps in their stored order. */
    static TestPlan stored(TestPlan plan) {
        // Matches on plan_id rather than name, so a renamed plan is still found. The stored copy
        // is refreshed before it is returned, and the result is null when no stored plan has that
        // ID.
        for (TestPlan p : ST_Caplink.getTheDAOFactory().getTestPlans()) {
            if (p.getPlan_id() == plan.getPlan_id()) {
                p.refresh();
                return p;
            }
        }
        return null;
    }

    /** The labels of the stored steps, as the editor's panes show them. */
    static List<String> storedSteps(TestPlan plan) {
        // A step's toString value is a key of the ParameterView resource bundle where the bundle
        // has one, otherwise the text itself, which makes this list comparable with the pane
        // titles.
        java.util.ResourceBundle labels = com.telratec.st_caplink.gui.SceneFactorySingleton.getInstance()
                .getView("ParameterView").getResourceBundle();
        return stored(plan).stream().map(TestStep::toString)
                .map(s -> labels.containsKey(s) ? labels.getString(s) : s).collect(Collectors.toList());
    }

    static List<String> shownSteps() throws Exception {
        return fx(() -> accordion().getPanes().stream().map(p -> p.getText()).collect(Collectors.toList()));
    }

    static void createPlan(String name, String id) throws Exception {
        // Showing the editor first lets the Add button be pressed whatever screen the previous
        // action left.
        show("TestPlanView");
        fireIn(editor(), "btnAddTestPlan");
        type("AddTestPlanView", "txtName", name);
        type("AddTestPlanView", "txtID", id);
        fire("AddTestPlanView", "btnConfirm");
    }

    /** Adds a step from the single-test screen in plan mode: a tab and the button's text. */
    static void addStep(String plan, String tab, String buttonText) throws Exception {
        show("TestPlanView");
        select(plan);
        fireIn(editor(), "btnAddTestStep");
        assertEquals("SingleTestView", showing());
        fx(() -> {
            TabPane tabs = field(presenter("SingleTestView"), "tabPane");
            for (Tab t : tabs.getTabs()) {
                if (t.getText().equals(tab)) {
                    VBox buttons = (VBox) ((ScrollPane) t.getContent()).getContent();
                    for (Node b : buttons.getChildren()) {
                        if (((Button) b).getText().equals(buttonText)) {
                            ((Button) b).fire();
                            return null;
                        }
                    }
                }
            }
            throw new AssertionError("no step " + buttonText + " in " + tab);
        });
        assertEquals("ParameterView", showing());
        fire("ParameterView", "btnStart");
        assertEquals("TestPlanView", showing());
    }

    static void expand(int index) throws Exception {
        fx(() -> {
            accordion().setExpandedPane(accordion().getPanes().get(index));
            return null;
        });
    }

    @Test
    public void a_aPlanIsCreatedWithNameAndIdAndADuplicateIsRefused() throws Exception {
        createPlan("Plan A", "A1");
        // After a new plan is confirmed, the single-test screen shows, ready for the plan's first
        // step.
        assertEquals("SingleTestView", showing());
        assertEquals(List.of("Plan A"), planNames());
        assertEquals("A1", stored(plan("Plan A")).getSelectID());

        createPlan("Plan A", "A9");
        // First a duplicate name with a new ID is tried, then a new name with a duplicate ID.
        // Either one alone brings this message, and the list stays at Plan A.
        assertEquals("A test plan named \"Plan A\" or with the ID \"A9\" already exists.", notificationText());
        answer("✓");
        createPlan("Plan Z", "A1");
        assertTrue(notificationText().contains("already exists"));
        answer("✓");
        assertEquals(List.of("Plan A"), planNames());
    }

    @Test
    public void b_aPlanIsRenamedAndGetsANewId() throws Exception {
        show("TestPlanView");
        select("Plan A");
        fireIn(editor(), "btnEditTestPlan");
        type("AddTestPlanView", "txtName", "Plan B");
        type("AddTestPlanView", "txtID", "B1");
        fire("AddTestPlanView", "btnConfirm");
        assertEquals("TestPlanView", showing());
        // The same plan_id now carries both the new name and the new ID.
        TestPlan stored = stored(plan("Plan B"));
        assertEquals("Plan B", stored.getTestplanname());
        assertEquals("B1", stored.getSelectID());
    }

    @Test
    public void c_backFromEditingLeavesEditMode() throws Exception {
        select("Plan B");
        fireIn(editor(), "btnEditTestPlan");
        // Going back from the edit form must drop edit mode, so the next Add creates Plan C
        // instead of changing Plan B, which the last check confirms by Plan B's unchanged name.
        fire("AddTestPlanView", "btnBack");
        createPlan("Plan C", "C1");
        assertEquals(List.of("Plan B", "Plan C"), planNames());
        assertEquals("Plan B", stored(plan("Plan B")).getTestplanname());
    }

    @Test
    public void d_stepsOfEveryKindAreAddedEditedAndRemoved() throws Exception {
        // Two device steps and nine logic steps make the eleven counted below.
        addStep("Plan B", "Simulated Meter", "Capacity test");
        addStep("Plan B", "Simulated Meter", "ESR test");
        String[] logic = {"Conditional GoTo", "Device under test ID", "Export to PDF", "Export to table file",
                "Auto text field", "Instruction", "Pause", "Repeat test plan", "Text field"};
        for (String step : logic) {
            addStep("Plan B", "Logic Steps", step);
        }
        assertEquals(11, storedSteps(plan("Plan B")).size());
        // Screen and database must list the same labels in the same order.
        assertEquals(shownSteps(), storedSteps(plan("Plan B")));

        // edit: the capacity step gets a name
        expand(0);
        // The expanded pane is the step the edit button acts on.
        fireIn(editor(), "btnEditTestStep");
        assertEquals("ParameterView", showing());
        TestStep capacity = plan("Plan B").get(0);
        fx(() -> {
            capacity.getTestParameters().stream().filter(p -> p.getParameterName().equals("Testname")).findFirst()
                    .map(p -> (com.telratec.st_caplink.spi.parameter.DeviceTestParameterText) p).get().setTextValue("C1");
            return null;
        });
        fire("ParameterView", "btnStart");
        // The label becomes the given name followed by the bracketed tag, here C1 [C].
        assertEquals("C1 [C]", storedSteps(plan("Plan B")).get(0));

        // remove the ESR step; a step added next gets an order index of its own
        expand(1);
        // Pane 1 is the ESR step; removing it leaves ten, and the Inductance step makes eleven
        // again and lands last, at index 10.
        fireIn(editor(), "btnRemoveTestStep");
        addStep("Plan B", "Simulated Meter", "Inductance test");
        List<String> stored = storedSteps(plan("Plan B"));
        assertEquals(11, stored.size());
        assertFalse(stored.contains("ESR test"));
        assertEquals("Inductance test", stored.get(10));
        show("TestPlanView");
        select("Plan B");
        assertEquals(shownSteps(), stored);
    }

    /** Waits until the editor's saving indicator (a window of its own) has closed. */
    static void saved() throws Exception {
        // A single open window means that only the main window is left.
        waitFor(() -> javafx.stage.Window.getWindows().size() == 1, "the steps to be stored");
    }

    @Test
    public void e_stepsAreReorderedAndCopiedAndScreenAndDatabaseAgree() throws Exception {
        select("Plan B");
        List<String> before = storedSteps(plan("Plan B"));
        expand(0);
        fireIn(editor(), "btnTestStepDown");
        // Moving the first step down puts its label at index 1; the test waits for the pane to
        // move before checking what was stored.
        waitFor(() -> accordion().getPanes().get(1).getText().equals(before.get(0)), "the pane to move");
        saved();
        assertEquals(shownSteps(), storedSteps(plan("Plan B")));
        assertEquals(before.get(0), storedSteps(plan("Plan B")).get(1));

        fireIn(editor(), "btnTestStepBottom");
        // The bottom of eleven panes is index 10.
        waitFor(() -> accordion().getPanes().get(10).getText().equals(before.get(0)), "the pane to move");
        saved();
        assertEquals(shownSteps(), storedSteps(plan("Plan B")));

        fireIn(editor(), "btnTestStepTop");
        waitFor(() -> accordion().getPanes().get(0).getText().equals(before.get(0)), "the pane to move");
        saved();
        // Down, bottom and top bring the step back to where it started, so both lists equal the
        // order read at the start.
        assertEquals(before, storedSteps(plan("Plan B")));
        assertEquals(before, shownSteps());

        expand(0);
        // Copying the expanded first step makes twelve steps, two of them with its label.
        fireIn(editor(), "btnTestCopyStep");
        List<String> copied = storedSteps(plan("Plan B"));
        assertEquals(12, copied.size());
        assertEquals(2, copied.stream().filter(before.get(0)::equals).count());
        assertEquals(shownSteps(), copied);
    }

    @Test
    public void f_plansAreMovedSortedAndCopiedWithAllTheirSteps() throws Exception {
        select("Plan C");
        fireIn(editor(), "btnTestPlanUp");
        assertEquals(List.of("Plan C", "Plan B"), planNames());
        // The new order reaches the database a little after the list changes, hence the pause
        // before ord_ind is read.
        Thread.sleep(500);
        assertEquals(0, stored(plan("Plan C")).getOrd_ind());
        // Sorting puts the list back in name order.
        fireIn(editor(), "btnTestPlanSort");
        assertEquals(List.of("Plan B", "Plan C"), planNames());

        select("Plan B");
        fireIn(editor(), "btnTestCopyTestPlan");
        // The copy is appended to the list, with an underscore added to both its name and its ID.
        assertEquals(List.of("Plan B", "Plan C", "Plan B_"), planNames());
        assertEquals(storedSteps(plan("Plan B")), storedSteps(plan("Plan B_")));
        assertEquals("B1_", stored(plan("Plan B_")).getSelectID());
    }

    @Test
    public void g_selectingOneEmptyPlanAfterAnotherShowsItsOwnSteps() throws Exception {
        createPlan("Plan D", "D1");
        show("TestPlanView");
        select("Plan C");
        select("Plan D");
        // After one empty plan is selected right after another, the new one must be the selected
        // plan and the accordion must stay empty.
        assertSame(plan("Plan D"), fx(() -> plans().getSelectionModel().getSelectedItem()));
        assertTrue(shownSteps().isEmpty());
    }

    @Test
    public void h_aPlanIsDeletedAfterTheConfirmationAndKeptMarkedDeleted() throws Exception {
        select("Plan C");
        TestPlan c = plan("Plan C");
        fireIn(editor(), "btnRemoveTestPlan");
        // Declining the confirmation keeps the plan; only the second, confirmed removal deletes
        // it.
        answer("X");
        assertTrue(planNames().contains("Plan C"));
        fireIn(editor(), "btnRemoveTestPlan");
        answer("✓");
        assertEquals(List.of("Plan B", "Plan B_", "Plan D"), planNames());
        // The removed plan stays in the database, flagged as deleted, while the other plans are
        // not flagged.
        assertTrue(stored(c).isDeleted());
        assertFalse(stored(plan("Plan D")).isDeleted());
    }

    /** The values of the plan's file and folder path parameters, step by step. */
    static List<String> paths(TestPlan plan) {
        // Collects only the text values of file and folder path parameters, in step order; null
        // values are kept, so the lists line up step by step.
        return plan.stream().flatMap(step -> step.getTestParameters().stream())
                .filter(p -> p instanceof DeviceTestParameterOpenFilePath || p instanceof DeviceTestParameterOpenFolderPath)
                .map(p -> ((DeviceTestParameterText) p).getTextValue()).collect(Collectors.toList());
    }

    @Test
    public void i_aPlanIsExportedAndImportedBackAndOtherFilesAreRefused() throws Exception {
        // Written to the working directory.
        File xml = new File("plan.xml");
        TestPlan b = plan("Plan B");
        TestPlanXmlUtil.exportTestPlanToXml(b, xml);
        TestPlan imported = TestPlanXmlUtil.importTestPlanFromXml(xml);
        // The new name keeps the imported plan apart from Plan B in the list.
        imported.setTestplanname(imported.getTestplanname() + "_import");
        fx(() -> {
            TestPlanManager.getInstance().addTestPlan(imported);
            return null;
        });
        assertEquals(storedSteps(b), storedSteps(imported));
        // the export steps' paths come back and are stored
        assertEquals(4, paths(b).stream().filter(java.util.Objects::nonNull).count());
        assertEquals(paths(b), paths(imported));
        assertEquals(paths(b), paths(stored(imported)));

        File notAPlan = new File("notes.xml");
        // Well-formed XML that is not a plan must make the import throw and leave the plan list as
        // it was.
        Files.writeString(notAPlan.toPath(), "<notes><note>hello</note></notes>");
        List<String> plansBefore = new ArrayList<>(planNames());
        assertThrows(Exception.class, () -> TestPlanXmlUtil.importTestPlanFromXml(notAPlan));
        assertEquals(plansBefore, planNames());
    }

    @Test
    public void j_removingTheLastPlanTakesItsStepsAndTheirButtonsAlong() throws Exception {
        // Each pass removes the first plan. A plan with steps first gets its first pane expanded,
        // so a step is open when its plan goes; after the last plan the accordion must be empty
        // and the remove-step button disabled.
        while (!planNames().isEmpty()) {
            select(planNames().get(0));
            if (!shownSteps().isEmpty()) {
                expand(0);
            }
            fireIn(editor(), "btnRemoveTestPlan");
            answer("✓");
        }
        assertTrue(shownSteps().isEmpty());
        assertTrue(((Node) field(editor(), "btnRemoveTestStep")).isDisable());
    }
}
