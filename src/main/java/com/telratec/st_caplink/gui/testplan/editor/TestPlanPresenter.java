/*
 * Presenter for the test plan editor screen, which shows the managed test plans in a list and the
 * steps of the selected plan as titled panes in an accordion. Selecting a plan rebuilds the
 * accordion and fills two maps that link each pane to its step and back. The expanded pane decides
 * which step every step action works on and whether the step buttons are enabled. Step moves run
 * in a background task behind a small loading window and hand pane changes to the JavaFX thread.
 * Other screens are reached by configuring their presenters through SceneFactorySingleton before
 * showing them, and plans are imported and exported as XML files.
 */
package com.telratec.st_caplink.gui.testplan.editor;

import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.events.EventTestPlanStarted;
import com.telratec.st_caplink.gui.single_test.SingleTestPresenter;
import com.telratec.st_caplink.gui.single_test.step.device.parameter.ParameterPresenter;
import com.telratec.st_caplink.gui.testplan.editor.add.AddTestPlanPresenter;
import com.telratec.st_caplink.gui.testplan.execution.TestPlanExecutionPresenter;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.TestPlanManager;
import com.telratec.st_caplink.testplan.TeststepsDragAndDrop;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.utils.TestPlanXmlUtil;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.controlsfx.control.action.Action;

public class TestPlanPresenter implements Presenter {

    @FXML
    private Button btnMainMenu;

    @FXML
    public Accordion accordionPane;

    @FXML
    ScrollPane scrollPaneAccordion;

    @FXML
    Button btnStart;
    @FXML
    Button btnEditTestPlan;
    @FXML
    Button btnTestPlanDown;
    @FXML
    Button btnTestPlanUp;
    @FXML
    Button btnAddTestPlan;
    @FXML
    Button btnRemoveTestPlan;
    @FXML
    Button btnEditTestStep;
    @FXML
    Button btnTestStepDown;
    @FXML
    Button btnTestStepUp;
    @FXML
    Button btnAddTestStep;
    @FXML
    Button btnRemoveTestStep;
    @FXML
    public ListView<TestPlan> lstTestPlans;
    @FXML
    Button btnTestPlanSort;
    @FXML
    Button btnTestCopyStep;
    @FXML
    Button btnTestCopyTestPlan;
    @FXML
    Button btnTestStepTop;
    @FXML
    Button btnTestStepMiddle;
    @FXML
    Button btnTestStepBottom;

    @FXML
    Button btnImport;
    @FXML
    Button btnExport;

    /**
     * Both maps are filled for every step in testPlanSelected; the first resolves the expanded
     * pane to its step for the step buttons, and the second lets triggerReselectTestStep expand
     * the pane of a given step, such as a fresh copy.
     */
    Map<TitledPane, TestStep> testStepViewToTestStepMap = new HashMap<>();
    Map<TestStep, TitledPane> testStepToTestStepViewMap = new HashMap<>();

    public static final String SCENE_NAME = "TestPlanView";
    EventBus eventBus = ST_Caplink.getEventBus();
    /**
     * Bundle of the view registered under SCENE_NAME; it supplies the title and text of the
     * delete-plan confirmation.
     */
    ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

    @FXML
    public void initialize() {

        // Starts the loading window and background task first, so the window is up while the plan
        // manager is being obtained.
        initTestPlansTask();

        // The list shows the manager's own plan list, so sorting or swapping plans in the manager
        // changes what the list displays.
        lstTestPlans.setItems(TestPlanManager.getInstance().getTestPlans());

        btnMainMenu.setGraphic(new MDL2IconFont("\uE72B"));
        btnStart.setGraphic(new MDL2IconFont("\uEDB5"));
        btnEditTestPlan.setGraphic(new MDL2IconFont("\uE70F"));
        btnEditTestStep.setGraphic(new MDL2IconFont("\uE70F"));
        btnTestStepDown.setGraphic(new MDL2IconFont("\uE74B"));
        btnTestStepUp.setGraphic(new MDL2IconFont("\uE74A"));
        btnTestPlanDown.setGraphic(new MDL2IconFont("\uE74B"));
        btnTestPlanUp.setGraphic(new MDL2IconFont("\uE74A"));
        btnAddTestPlan.setGraphic(new MDL2IconFont("\uE710"));
        btnAddTestStep.setGraphic(new MDL2IconFont("\uE710"));
        btnRemoveTestPlan.setGraphic(new MDL2IconFont("\uE738"));
        btnRemoveTestStep.setGraphic(new MDL2IconFont("\uE738"));
        btnTestPlanSort.setGraphic(new MDL2IconFont("\uE8CB"));
        btnTestCopyStep.setGraphic(new MDL2IconFont("\uF413"));
        btnTestCopyTestPlan.setGraphic(new MDL2IconFont("\uF413"));
        btnTestStepBottom.setGraphic(new MDL2IconFont("\uE896"));
        btnTestStepTop.setGraphic(new MDL2IconFont("\uE898"));
        btnTestStepMiddle.setGraphic(new MDL2IconFont("\uF168"));

        // Keeps the accordion 2 pixels narrower than its scroll pane, for example 398 when the
        // scroll pane is 400 wide.
        scrollPaneAccordion.widthProperty().addListener(
                (observable, oldvalue, newvalue) -> accordionPane.setPrefWidth(newvalue.doubleValue() - 2));

        // Null selections are ignored, so selecting null in triggerReselectTestPlan does not
        // rebuild the accordion; only the following real selection does.
        lstTestPlans.getSelectionModel().selectedItemProperty().addListener((observable, oldvalue, newvalue) -> {
            if (null != newvalue) {
                testPlanSelected(newvalue);
            }
        });

        // Every step action reads the expanded pane, so the step buttons are enabled exactly while
        // some pane is expanded and disabled when all are collapsed.
        accordionPane.expandedPaneProperty().addListener((observable, oldPane, newPane) -> {
            if (null == newPane) {
                btnRemoveTestStep.setDisable(true);
                btnEditTestStep.setDisable(true);
                btnTestStepDown.setDisable(true);
                btnTestStepUp.setDisable(true);
                btnTestStepMiddle.setDisable(true);
                btnTestStepTop.setDisable(true);
                btnTestStepBottom.setDisable(true);
                btnTestCopyStep.setDisable(true);
            } else {
                btnRemoveTestStep.setDisable(false);
                btnEditTestStep.setDisable(false);
                btnTestStepDown.setDisable(false);
                btnTestStepUp.setDisable(false);
                btnTestStepMiddle.setDisable(false);
                btnTestStepTop.setDisable(false);
                btnTestStepBottom.setDisable(false);
                btnTestCopyStep.setDisable(false);
            }
        });

        // Plan-level buttons start disabled until testPlanSelected enables them; step buttons are
        // then driven by the expanded-pane listener.
        btnRemoveTestStep.setDisable(true);
        btnEditTestStep.setDisable(true);
        btnTestPlanDown.setDisable(true);
        btnTestPlanUp.setDisable(true);
        btnTestStepDown.setDisable(true);
        btnTestStepUp.setDisable(true);
        btnEditTestPlan.setDisable(true);
        btnRemoveTestPlan.setDisable(true);
        btnAddTestStep.setDisable(true);
        btnTestCopyTestPlan.setDisable(true);
    }

    /**
     * Runs TestPlanManager.getInstance() in a background task behind the loading window; when it
     * succeeds, the first plan is selected if the list has any, which fills the accordion, and the
     * window is closed.
     */
    private void initTestPlansTask() {
        Task<Void> initTestPlansTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                TestPlanManager.getInstance();
                return null;
            }
        };

        Stage loadStage = showLoadingIndicator(initTestPlansTask);

        initTestPlansTask.setOnSucceeded(e -> {
            if (!lstTestPlans.getItems().isEmpty()) {
                lstTestPlans.getSelectionModel().select(0);
            }
            loadStage.close();
        });
    }

    /**
     * Builds a small transparent window whose progress indicator is visible only while the task
     * runs. The task thread is started from the shown handler, so work begins only once the window
     * is on screen. The window is returned so the caller can close it from the task's success
     * handler.
     */
    private Stage showLoadingIndicator(Task initTask) {
        ProgressIndicator loadingIndicator = new ProgressIndicator();
        Label statusLabel = new Label("");

        loadingIndicator.setVisible(false);
        loadingIndicator.visibleProperty().bind(initTask.runningProperty());

        Stage loadingStage = new Stage();

        VBox loadingLayout = new VBox(loadingIndicator, statusLabel);
        loadingLayout.setAlignment(Pos.CENTER);
        loadingLayout.setSpacing(20);

        loadingStage.getIcons().add(new Image(getClass().getResourceAsStream("/img/icon.png")));
        loadingStage.setScene(new Scene(new StackPane(loadingLayout), 120, 100));
        loadingStage.setResizable(false);
        // Window-modal with the main stage as owner, so the main window takes no input while the
        // loading window is open.
        loadingStage.initModality(Modality.WINDOW_MODAL);
        /* set parent stage for position center calculation*/
        Stage mainStage = SceneFactorySingleton.getInstance().getTheStage();
        if (mainStage != null) {
            loadingStage.initOwner(mainStage);
        }
        /* set transparent background */
        loadingStage.initStyle(StageStyle.TRANSPARENT);
        loadingLayout.setStyle("-fx-background-color: transparent;");
        loadingStage.getScene().setFill(Color.TRANSPARENT);

        /* set location after show is fired to actually get dialog size*/
        loadingStage.setOnShown(event -> {
            if(mainStage != null){
                // Centers over the main stage; for example, a main stage at x 100 and 800 wide
                // with a 120-wide loading window gives x = 100 + 400 - 60 = 440.
                loadingStage.setX(mainStage.getX() + (mainStage.getWidth() / 2.0) - (loadingStage.getWidth() / 2.0));
                loadingStage.setY(mainStage.getY() + (mainStage.getHeight() / 2.0) - (loadingStage.getHeight() / 2.0));
            } else {
                loadingStage.centerOnScreen();
            }

            new Thread(initTask).start();
        });

        loadingStage.show();
        return loadingStage;
    }

    /**
     * Enables the plan buttons, then replaces every pane with one view per step of the refreshed
     * plan. Each pane is registered in both maps and wired for drag and drop. Expanding the first
     * pane fires the expanded-pane listener, which enables the step buttons; an empty plan leaves
     * them disabled.
     */
    private void testPlanSelected(TestPlan selectedTestPlan) {
        btnEditTestPlan.setDisable(false);
        btnRemoveTestPlan.setDisable(false);
        btnAddTestStep.setDisable(false);
        btnTestPlanDown.setDisable(false);
        btnTestPlanUp.setDisable(false);
        btnTestCopyTestPlan.setDisable(false);

        accordionPane.getPanes().clear();

        selectedTestPlan.refresh();

        // The plan is iterated as a list of steps, so panes appear in the plan's step order, which
        // the move operations rely on when they use plan indexes as pane indexes.
        for (TestStep step : selectedTestPlan) {
            TestStepView testStepView = new TestStepView();
            ((TestStepPresenter) testStepView.getPresenter()).setTestStep(step, false);
            TitledPane titledPane = (TitledPane) testStepView.getView();
            accordionPane.getPanes().add(titledPane);
            testStepViewToTestStepMap.put(titledPane, step);
            testStepToTestStepViewMap.put(step, titledPane);

            // Drag and drop gets this presenter and both controls so a dropped step can change the
            // plan and the displayed panes.
            TeststepsDragAndDrop.setupDragAndDrop(titledPane, step, this, accordionPane, lstTestPlans);
        }

        if (accordionPane.getPanes().size() > 0) {
            accordionPane.setExpandedPane(accordionPane.getPanes().get(0));
        }
    }

    @FXML
    void mainMenuBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView("SelectTestPlanView");
    }

    @FXML
    void addTestPlanBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView("AddTestPlanView");
    }

    /**
     * Asks for confirmation before deleting; the confirm action removes the currently selected
     * plan and closes the notification, and the cancel action only closes it.
     */
    @FXML
    void removeTestPlanClicked() {
        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
        Action actionConfirm = new Action("✓", ae -> {
            TestPlan testplan = lstTestPlans.getSelectionModel().getSelectedItem();
            TestPlanManager.getInstance().removeTestPlan(testplan);
            // Once the last plan is removed, edit and remove stay disabled until a plan is
            // selected again, and its steps and their buttons go with it.
            if (lstTestPlans.getItems().size() == 0) {
                btnEditTestPlan.setDisable(true);
                btnRemoveTestPlan.setDisable(true);
                btnAddTestStep.setDisable(true);
                accordionPane.getPanes().clear();
            }
            sceneFactorySingleton.hideNotification();
        });

        Action actionCancel = new Action("X", ae -> {
            sceneFactorySingleton.hideNotification();
        });

        Action[] actions = {actionConfirm, actionCancel};

        sceneFactorySingleton.showConfirmationNotification(translation.getString("deleteTestPlanTitle") + " - " + translation.getString("deleteTestPlanConfirm"), actions);
    }

    @FXML
    void editTestPlanCLicked() {
        // The add-plan view doubles as the editor: its presenter is switched to edit mode with the
        // selected plan before the view is shown.
        AddTestPlanPresenter addTestPlanPresenter = (AddTestPlanPresenter) SceneFactorySingleton.getInstance().getPresenterForView("AddTestPlanView");
        addTestPlanPresenter.setEditMode(true, lstTestPlans.getSelectionModel().getSelectedItem());
        SceneFactorySingleton.getInstance().showInMainView("AddTestPlanView");
    }

    @FXML
    void addToTestPlanCLicked() {

        // Prepares the single-test view with device tabs and marks the step it creates as
        // belonging to the selected plan before showing it.
        SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
        singleTestPresenter.createTabsForDevices();
        singleTestPresenter.setStepPartOfTestPlan(true, lstTestPlans.getSelectionModel().getSelectedItem());
        SceneFactorySingleton.getInstance().showInMainView("SingleTestView");
    }

    @FXML
    void removeFromTestPlanClicked() {
        // Removes the step of the expanded pane from both the plan and the accordion; with no
        // expanded pane the button is disabled by the expanded-pane listener.
        TestPlan testplan = lstTestPlans.getSelectionModel().getSelectedItem();

        TitledPane stepView = accordionPane.getExpandedPane();
        TestStep step = testStepViewToTestStepMap.get(stepView);
        testplan.remove(step);
        // Renumbered as the move operations do, so the next added step gets an index of its own.
        testplan.refreshIndexes();

        accordionPane.getPanes().remove(stepView);
    }

    @FXML
    void editTestStepClicked() {
        // The single-test presenter is pointed at the selected plan first, because the parameter
        // presenter takes its plan from it a few lines below.
        SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
        singleTestPresenter.setStepPartOfTestPlan(true, lstTestPlans.getSelectionModel().getSelectedItem());

        ParameterPresenter parameterPresenter = (ParameterPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ParameterView");
        parameterPresenter.setConfirmButton(true);
        parameterPresenter.setPartOfPlan(true);
        parameterPresenter.setTestStep(testStepViewToTestStepMap.get(accordionPane.getExpandedPane()));
        parameterPresenter.setTestPlan(singleTestPresenter.getTestPlan());
        // Records the view being shown so the parameter view knows where to go back to;
        // initializeParametersForm is called last, after all setters have supplied the step, plan
        // and flags.
        parameterPresenter.setNameOfPreviousView(SceneFactorySingleton.getInstance().getNameOfShowingView());
        parameterPresenter.initializeParametersForm();

        SceneFactorySingleton.getInstance().showInMainView("ParameterView");
    }

    @FXML
    void testStepUpClicked() {
        moveTestStep(-1);
    }

    @FXML
    void testStepDownClicked() {
        moveTestStep(1);
    }

    @FXML
    void testStepBottomClicked() {
        // Moves the expanded step to the last position; for example, with 5 steps and the step at
        // index 1 the offset is 5 - 1 - 1 = 3, giving new index 4.
        TestPlan testPlan = lstTestPlans.getSelectionModel().getSelectedItem();
        TestStep testStep = testStepViewToTestStepMap.get(accordionPane.getExpandedPane());
        int index = lstTestPlans.getSelectionModel().getSelectedItem().indexOf(testStep);
        moveTestStep(testPlan.size() - 1 - index);
    }

    @FXML
    void testStepMiddleClicked() {
        // Moves the expanded step to index size / 2; with 5 steps mid is 2, so a step at index 0
        // gets offset 2 and one at index 4 gets offset -2, both ending at index 2. Both branches
        // compute mid - index.
        TestPlan testPlan = lstTestPlans.getSelectionModel().getSelectedItem();
        TestStep testStep = testStepViewToTestStepMap.get(accordionPane.getExpandedPane());
        int index = lstTestPlans.getSelectionModel().getSelectedItem().indexOf(testStep);
        int mid = testPlan.size() / 2;
        if (index < mid) {
            moveTestStep(mid - index);
        } else {
            moveTestStep((-index + mid));
        }
    }

    @FXML
    void testStepTopClicked() {
        // Offset -index always lands on index 0; for a step already at the top the offset is 0 and
        // the order stays the same.
        TestStep testStep = testStepViewToTestStepMap.get(accordionPane.getExpandedPane());
        int index = lstTestPlans.getSelectionModel().getSelectedItem().indexOf(testStep);
        moveTestStep(-index);
    }

    @FXML
    void testPlanUpClicked() {
        moveTestPlan(-1);
    }

    @FXML
    void testPlanDownClicked() {
        moveTestPlan(1);
    }

    /**
     * Moves the expanded step by a relative offset. Moves that would fall outside the plan do
     * nothing, and so does an expanded pane whose step is not in the plan. The loading window is
     * shown while the task runs and closed when it succeeds.
     */
    private void moveTestStep(int offset) {
        TestPlan testPlan = lstTestPlans.getSelectionModel().getSelectedItem();
        if (testPlan == null) {
            return;
        }

        Task<Void> initTestPlansTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Step and pane are read while the pane is still the expanded one.
                TestStep testStep = testStepViewToTestStepMap.get(accordionPane.getExpandedPane());
                TitledPane testStepPane = accordionPane.getExpandedPane();

                int index = testPlan.indexOf(testStep);
                if (index == -1) {
                    return null;
                }

                // For example, with 4 steps a step at index 3 and offset 1 gives new index 4,
                // which fails the bound check and changes nothing.
                int newIndex = index + offset;
                if (newIndex >= 0 && newIndex < testPlan.size()) {
                    // The panes belong to the scene, so they are moved on the JavaFX thread.
                    ST_Caplink.runAndWait(() -> {
                        accordionPane.getPanes().remove(testStepPane);
                        accordionPane.getPanes().add(newIndex, testStepPane);
                        accordionPane.setExpandedPane(testStepPane);
                    });
                    List<TestStep> testSteps = testPlan;

                    // The order is rebuilt on a copy and written back; for example, [A, B, C, D]
                    // with index 1 and offset 2 becomes [A, C, D] after removal and [A, C, D, B]
                    // after insertion at index 3.
                    List<TestStep> movedSteps = new ArrayList<>(testSteps);
                    TestStep movedStep = movedSteps.remove(index);
                    movedSteps.add(newIndex, movedStep);

                    testPlan.clear();
                    testPlan.addAll(movedSteps);

                    // Renumbers the steps after the new order is in place, then refreshes the plan
                    // as testPlanSelected does before building panes.
                    testPlan.refreshIndexes();
                    testPlan.refresh();
                }
                return null;
            }
        };

        Stage loadStage = showLoadingIndicator(initTestPlansTask);

        initTestPlansTask.setOnSucceeded(e -> {
            loadStage.close();
        });
    }

    /**
     * Swaps the selected plan with its neighbour in the manager's list and moves the selection
     * with it; an offset leading outside the list, such as -1 on the first plan, does nothing.
     * Renumbering runs on its own thread.
     */
    private void moveTestPlan(int offset) {
        int index = TestPlanManager.getInstance().getTestPlans().indexOf(lstTestPlans.getSelectionModel().getSelectedItem());
        List<TestPlan> testPlanList = TestPlanManager.getInstance().getTestPlans();
        if (index + offset >= 0 && index + offset <= testPlanList.size() - 1) {
            Collections.swap(testPlanList, index, index + offset);
            lstTestPlans.getSelectionModel().select(index + offset);
            new Thread(() -> TestPlanManager.getInstance().refreshIndexes()).start();
        }
    }

    @FXML
    void startTestPlanClicked() {
        AtomicReference<Boolean> isLocked = new AtomicReference<>(true);
        TestPlanExecutionPresenter testPlanExecutionPresenter = (TestPlanExecutionPresenter) SceneFactorySingleton.getInstance().getPresenterForView("TestPlanExecutionView");
        // The run ID is reset to 0 and the execution view is initialized with the plan before it
        // is shown; only then is the first step started and the start event posted.
        TestPlan tstPlan = lstTestPlans.getSelectionModel().getSelectedItem();
        tstPlan.setRunID(0);
        testPlanExecutionPresenter.initView(tstPlan);
        SceneFactorySingleton.getInstance().showInMainView("TestPlanExecutionView");
        testPlanExecutionPresenter.runNextTestStep();

        eventBus.post(new EventTestPlanStarted());
    }

    @FXML
    void sortTestPlans() {
        // Sorts the manager's list in place by plan name, renumbers the plans, and redraws the
        // list cells.
        TestPlanManager.getInstance().getTestPlans().sort(Comparator.comparing(TestPlan::getTestplanname));
        TestPlanManager.getInstance().refreshIndexes();
        refreshLstTestPlans();
    }

    @FXML
    void copyTestStep() {
        // The copy exists only in the plan until the plan is selected again, which rebuilds the
        // panes and maps; only after that can triggerReselectTestStep find a pane for the copy and
        // expand it. Any exception is printed and the view is left as it was.
        TestStep testStep = testStepViewToTestStepMap.get(accordionPane.getExpandedPane());
        int index = lstTestPlans.getSelectionModel().getSelectedItem().indexOf(testStep);
        TestPlan testPlan = lstTestPlans.getSelectionModel().getSelectedItem();
        try {
            TestStep copy = TestPlanManager.getInstance().copyTestStepInPlan(testPlan, testStep);
            refreshLstTestPlans();
            triggerReselectTestPlan(testPlan);
            triggerReselectTestStep(copy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void copyTestPlan() {
        // Copies the selected plan through the manager and selects the copy, which shows its
        // steps; any exception is printed and nothing else happens.
        TestPlan testPlan = lstTestPlans.getSelectionModel().getSelectedItem();
        try {
            TestPlan copy = TestPlanManager.getInstance().copyTestPlan(testPlan, "");
            refreshLstTestPlans();
            triggerReselectTestPlan(copy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshLstTestPlans() {
        // Redraws the list cells so changed plan names appear without replacing the items.
        lstTestPlans.refresh();
    }

    public void triggerReselectTestPlan(TestPlan testPlan) {
        // Selecting null first makes the following selection a change even when the same plan was
        // already selected, so testPlanSelected runs again and rebuilds the accordion.
        lstTestPlans.getSelectionModel().select(null);
        lstTestPlans.getSelectionModel().select(testPlan);
    }

    public void triggerReselectTestStep(TestStep testStep) {
        // Works only for steps present in the pane map, which means the plan must have been
        // rebuilt since the step was added.
        accordionPane.setExpandedPane(testStepToTestStepViewMap.get(testStep));
    }

    /**
     * Hides all edit buttons, so a user can select a testplan
     */
    public void setSelectorMode() {
        // The start, main-menu, sort, import and export buttons are not touched here and keep
        // their current visibility.
        btnAddTestPlan.setVisible(false);
        btnEditTestPlan.setVisible(false);
        btnAddTestStep.setVisible(false);
        btnRemoveTestPlan.setVisible(false);
        btnEditTestStep.setVisible(false);
        btnRemoveTestStep.setVisible(false);
        btnTestStepDown.setVisible(false);
        btnTestStepUp.setVisible(false);
        btnTestPlanUp.setVisible(false);
        btnTestPlanDown.setVisible(false);
        btnTestCopyTestPlan.setVisible(false);
        btnTestStepTop.setVisible(false);
        btnTestStepBottom.setVisible(false);
        btnTestStepMiddle.setVisible(false);
        btnTestCopyStep.setVisible(false);
    }

    /**
     * Shows all edit buttons, so a user can edit the testplan and teststeps
     */
    public void setEditorMode() {
        // Restores exactly the buttons that setSelectorMode hides; enabled or disabled states are
        // left unchanged.
        btnAddTestPlan.setVisible(true);
        btnEditTestPlan.setVisible(true);
        btnAddTestStep.setVisible(true);
        btnRemoveTestPlan.setVisible(true);
        btnEditTestStep.setVisible(true);
        btnRemoveTestStep.setVisible(true);
        btnTestStepDown.setVisible(true);
        btnTestStepUp.setVisible(true);
        btnTestPlanUp.setVisible(true);
        btnTestPlanDown.setVisible(true);
        btnTestCopyTestPlan.setVisible(true);
        btnTestStepTop.setVisible(true);
        btnTestStepBottom.setVisible(true);
        btnTestStepMiddle.setVisible(true);
        btnTestCopyStep.setVisible(true);
    }

    @FXML
    private void importTestPlan() {
        System.out.println("importTestPlan");

        // Retrieve the last used directory from the properties, or default to the system's home directory.
        String lastDirStr = ST_Caplink.getTheProps().getProperty("lastTestPlanImportExportDir", System.getProperty("user.home"));
        // A stored path that no longer exists or is not a directory is replaced by the home
        // directory, so the chooser always gets a directory that exists.
        File lastDir = new File(lastDirStr);
        if (!lastDir.exists() || !lastDir.isDirectory()) {
            lastDir = new File(System.getProperty("user.home"));
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import Testplan");
        fileChooser.setInitialDirectory(lastDir);
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("XML files (*.xml)", "*.xml")
        );

        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile == null) {
            return; // User cancelled
        }
        // Save the selected file's parent directory as the new last used directory.
        ST_Caplink.saveProperty("lastTestPlanImportExportDir", selectedFile.getParent());

        try {
            // Only JAXBException is caught and reported; the plan is added to the manager, the
            // list redrawn, and the new plan selected so its steps appear at once.
            TestPlan importedTestPlan = TestPlanXmlUtil.importTestPlanFromXml(selectedFile);
            // Rename the imported testplan by adding "_import" to its existing name.
            if (importedTestPlan != null && importedTestPlan.getTestplanname() != null) {
                importedTestPlan.setTestplanname(importedTestPlan.getTestplanname() + "_import");
            }
            TestPlanManager.getInstance().addTestPlan(importedTestPlan);
            refreshLstTestPlans();
            triggerReselectTestPlan(importedTestPlan);
            SceneFactorySingleton.getInstance().showInfoNotification("Import successful");
        } catch (JAXBException e) {
            SceneFactorySingleton.getInstance().showErrorNotification("Import failed: " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    @FXML
    private void exportTestPlan() {
        System.out.println("exportTestPlan");
        // Without a selected plan there is nothing to export and no dialog is opened.
        TestPlan selectedPlan = lstTestPlans.getSelectionModel().getSelectedItem();
        if (selectedPlan == null) {
            return;
        }

        // Retrieve the last used directory from the properties, or default to the system's home directory.
        String lastDirStr = ST_Caplink.getTheProps().getProperty("lastTestPlanImportExportDir", System.getProperty("user.home"));
        File lastDir = new File(lastDirStr);
        if (!lastDir.exists() || !lastDir.isDirectory()) {
            lastDir = new File(System.getProperty("user.home"));
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Testplan");
        fileChooser.setInitialDirectory(lastDir);
        // Suggest a default filename based on the selected test plan's name.
        // Follow the pattern: "<testplanname>.xml"
        String suggestedName = selectedPlan.getTestplanname().replaceAll("[\\\\/:*?\"<>|]", "_");
        fileChooser.setInitialFileName(suggestedName + ".xml");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("XML files (*.xml)", "*.xml")
        );

        File selectedFile = fileChooser.showSaveDialog(null);
        if (selectedFile == null) {
            return; // User cancelled
        }

        // Save the selected file's parent directory as the new last used directory.
        ST_Caplink.saveProperty("lastTestPlanImportExportDir", selectedFile.getParent());

        try {
            // Writes the selected plan to the chosen file; a JAXBException is shown as an error
            // notification with its message and printed.
            TestPlanXmlUtil.exportTestPlanToXml(selectedPlan, selectedFile);
            SceneFactorySingleton.getInstance().showInfoNotification("Export successful");
        } catch (JAXBException e) {
            SceneFactorySingleton.getInstance().showErrorNotification("Export failed: " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

}
