/*
 * Drives a test plan through its steps one at a time on the JavaFX thread, with worker threads
 * doing the waiting. runNextTestStep walks the plan and skips every step that already has a final
 * result. It shows the executed-step view for the first step without one and starts that step on a
 * daemon thread. waitForTestStepFinished polls until the step finishes and then calls
 * runNextTestStep again through Platform.runLater. Once every step has a result, the run stores
 * the DUT id, shows a pass or fail icon and hands over to repeatTestPlan, which can reset the plan
 * and start another round. Atomic flags carry the state shared between these threads, and initView
 * must run before runNextTestStep because it sets the plan, the list cell factory and the
 * selection listener.
 */
package com.telratec.st_caplink.gui.testplan.execution;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.USBCom;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.events.EventApplicationClosed;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.gui.events.EventTestPlanEnded;
import com.telratec.st_caplink.gui.events.EventTestPlanFailed;
import com.telratec.st_caplink.gui.events.EventTestPlanRunning;
import com.telratec.st_caplink.gui.events.EventTestPlanStarted;
import com.telratec.st_caplink.gui.results.singleTestResult.SingleStepResultPresenter;
import com.telratec.st_caplink.gui.results.singleTestResult.SingleStepResultView;
import com.telratec.st_caplink.gui.single_test.step.device.ExecutedTestStepPresenter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForStartSignal;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToPDFStep;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;
import com.telratec.st_caplink.utils.PDFTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.controlsfx.control.action.Action;

public class TestPlanExecutionPresenter implements Presenter {
	
	/**
	 * Used to look up this view's resource bundle and to show this view again after a remote
	 * reset.
	 */
	public static final String SCENE_NAME = "TestPlanExecutionView";
	/**
	 * View that Back returns to; it can be replaced through setStartedFromView.
	 */
	private String startedFromView = "TestPlanView";


    private TestPlan testPlan;

    @FXML
    AnchorPane testStepPane;
    @FXML
    ListView<TestStep> testStepLst;
    @FXML
    Button btnBack;
    @FXML
    Button btnResume;
    @FXML
    Label lblTestPlanName;
    @FXML
    Label lblBatch;

    /**
     * Step most recently started by runNextTestStep; waitForTestStepFinished polls it and a cancel
     * event writes its status.
     */
    TestStep currentRunningTestStep;

    /**
     * Ends the polling loops in waitForTestStepFinished, listForResetInput and the repeat waiter;
     * cleared again by resetExecVars and initView.
     */
    AtomicBoolean testPlanCanceled = new AtomicBoolean(false);
    /**
     * Decides whether selecting a list entry shows that step's stored result, and whether Back
     * first stops the running step.
     */
    AtomicBoolean testPlanFinished = new AtomicBoolean(false);
    /**
     * Batch settings are copied from the active RepeatTestPlan step by checkForRepeatTestPlan; a
     * batchSize of 0 means the batch has no upper bound.
     */
    AtomicBoolean isBatchTest = new AtomicBoolean(false);
    AtomicInteger batchSize = new AtomicInteger(1);
    AtomicInteger currentBatchNr = new AtomicInteger(1);
    AtomicBoolean listenForResetAndStartRunning = new AtomicBoolean(false);
    AtomicBoolean testPlanRunning = new AtomicBoolean(false);
    AtomicBoolean isTestPlanRemoteStarted = new AtomicBoolean(false);

    volatile boolean waitForInterLock;

    /**
     * Last active RepeatTestPlan step found in the plan; while it is null, repeatTestPlan()
     * returns without repeating.
     */
    RepeatTestPlan repeatTestPlan = null;
    /**
     * False while the quick results are shown; the repeat waiter sleeps until Resume sets it back
     * to true or the plan is cancelled.
     */
    AtomicBoolean readyToRepeat = new AtomicBoolean(true);
    /**
     * Waits for Resume before the next round; Back interrupts it, so it starts nothing later.
     */
    Thread repeatWaiter;

    EventBus eventBus = ST_Caplink.getEventBus();
    EventHandler filter;
    /**
     * Kept in a field so that Back can remove the same instance that initView added.
     */
    ChangeListener<TestStep> changeListener;

    /**
     * Only one live listener is kept: runNextTestStep starts a new one only when this thread is
     * null or has ended.
     */
    Thread listenForResetInputThread;

    /**
     * Looked up when the presenter is constructed, so the view must already be registered with the
     * scene factory by then.
     */
    ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
    ExecutedTestStepPresenter executedTestStepPresenter;
    WaitForStartSignal finalWaitForStartSignal;

    @FXML
    public void initialize() {
        // Without this registration, the @Subscribe methods below never receive cancel, failure or
        // close events.
        eventBus.register(this);
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));
        btnResume.setGraphic(new MDL2IconFont("\uEDB5"));
        // Resume is shown only while the quick results wait for confirmation before the next
        // round.
        btnResume.setVisible(false);
        repeatTestPlan = null;

    }

    /**
     * An unfinished run is first ended as Stop ends it. The delete prompt appears while the plan
     * is unfinished or was cancelled. Navigation back happens immediately, whatever is answered.
     */
    @FXML
    void backBtnClicked() {
        if (!testPlanFinished.get()) {
            ((ExecutedTestStepPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ExecutedTestStepView")).stopTest();
        }

        if (!testPlanFinished.get() || testPlanCanceled.get()) {
            // Open dialog
            SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();

            // The results are gathered on the FX thread, then deleted on a single-thread executor;
            // shutdown lets the queued task finish and then ends that thread.
            Action actionConfirm = new Action("\u2713", (ae) -> {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                ArrayList<FinalDeviceTestResults> resultTableValues = new ArrayList<>();
                for (TestStep testStep : this.testPlan) {
                    if (testStep.getFinalTestResult() != null) {
                        resultTableValues.add(testStep.getFinalTestResult());
                    }
                }
                executorService.execute(() -> {
                    // delete the stored results
                    for (FinalDeviceTestResults valToRemove : resultTableValues) {
                        ST_Caplink.getTheDAOFactory().deleteTestResult(valToRemove);
                    }
                });
                executorService.shutdown();
                sceneFactorySingleton.hideNotification();
            });

            Action actionCancel = new Action("X", (ae) -> {
                sceneFactorySingleton.hideNotification();
            });
            Action[] actions = new Action[2];
            actions[0] = actionConfirm;
            actions[1] = actionCancel;
            sceneFactorySingleton.showConfirmationNotification(translation.getString("deleteLastResults") + " - " + translation.getString("confirmDeleteLastResults"), actions);
        }

        // initView adds a fresh listener each time it runs, so removing it here stops listeners
        // from piling up across visits.
        this.testStepLst.getSelectionModel().selectedItemProperty().removeListener(changeListener);
        if (repeatWaiter != null) {
            // The interrupted waiter returns from its sleep without scheduling runNextTestStep.
            repeatWaiter.interrupt();
        }
        SceneFactorySingleton.getInstance().showInMainView(this.getStartedFromView());
        // Posts the same not-running event that a cancel posts.
        this.eventBus.post(new EventTestPlanRunning(false, false, false));
        testPlanRunning.set(false);
    }

    @FXML
    void resumeBtnClicked() {
        // Lets the repeat waiter leave its loop; the waiter then schedules runNextTestStep for the
        // next round.
        readyToRepeat.set(true);
        btnResume.setVisible(false);
        resetExecVars();
        testPlan.refresh();
    }

    private void resetExecVars() {
        isTestPlanRemoteStarted.set(false);
        // Read before any results are cleared; when no RepeatTestPlan step is known, every step's
        // result is cleared.
        boolean resetFields = repeatTestPlan != null && repeatTestPlan.isResetFieldsInBatch();
        testPlanFinished.set(false);
        testPlanCanceled.set(false);
        // Links each step back to the plan again.
        setTestPlan(testPlan);
        testStepPane.getChildren().clear();
        testStepLst.getItems().clear();
        testStepLst.getItems().addAll(testPlan);

        // When a batch is repeated without resetting fields, keep the results of the remaining input steps
        for (TestStep testStep : testPlan) {
            // In a batch without field reset, the steps outside these types keep their results
            // (for example a TextFieldStep). runNextTestStep then skips those steps next round,
            // while device, generated, pause, instruction and table-export steps run again.
            if(isBatchTest.get() && !resetFields && !(testStep instanceof DeviceTestStep) && !(testStep instanceof GeneratedTextFieldStep) && !(testStep instanceof PauseStep) && !(testStep instanceof InstructionStep) && !(testStep instanceof  InstructionStep) && !(testStep instanceof ExportToTableFileStep)) {
                continue;
            }
            testStep.setFinalTestResult(null);
        }
    }

    /**
     * Does a full reset for a newly opened plan, including the batch counter; batchSize stays 0
     * until checkForRepeatTestPlan reads it from the plan.
     */
    public void initView(TestPlan testPlan) {
        this.lblTestPlanName.setText(testPlan.toString());
        this.lblTestPlanName.setId("fontSizeWhiteBold");
        this.lblBatch.setVisible(false);
        this.lblBatch.setId("fontSizeWhiteBold");
        this.testPlanFinished.set(false);
        this.testPlanCanceled.set(false);
        this.currentBatchNr.set(1);
        this.batchSize.set(0);
        this.repeatTestPlan = null;

        this.setTestPlan(testPlan);
        this.testStepPane.getChildren().clear();
        this.testStepLst.getItems().clear();
        this.testStepLst.getItems().addAll(testPlan);
        // reset results
        for (TestStep testStep : testPlan) {
            testStep.setFinalTestResult(null);
        }
        // Consumes every input event it receives and logs the event type.
        filter = event -> {
            InputEvent inputEvent = (InputEvent)event;
            System.out.println("Filtering out event "+inputEvent.getEventType());

            inputEvent.consume();
        };
        // Cells are reused, so empty cells must clear their text and style. Finished steps are
        // green when successful and tomato-coloured otherwise, with a grey border when selected.
        // An unfinished step is light grey when selected and white otherwise.
        this.testStepLst.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(TestStep item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                    if (item.wasSuccesful() && item.isFinished() && selectedProperty().get()) {
                        setStyle("-fx-background-color: lightgreen; -fx-border-color: grey;");
                    } else if (item.wasSuccesful() && item.isFinished()) {
                        setStyle("-fx-background-color: lightgreen;");
                    } else if (item.isFinished() && selectedProperty().get()) {
                        setStyle("-fx-background-color: tomato; -fx-border-color: grey;");
                    } else if (item.isFinished()) {
                        setStyle("-fx-background-color: tomato;");

                    } else if (testStepLst.getSelectionModel().getSelectedItem() != null && testStepLst.getSelectionModel().getSelectedItem().equals(item)) {
                        setStyle("-fx-background-color: lightgrey;");
                    } else {
                        setStyle("-fx-background-color: white;");
                    }
                }
            }
        });
        this.testStepLst.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

         // During a run, runNextTestStep moves the selection, and this listener does nothing. Only
         // after the plan finishes does selecting a step replace the pane with that step's result
         // view.
         changeListener = (observableValue, oldTestStep, newTestStep) -> {

            if(testPlanFinished.get()) {
                this.testStepPane.getChildren().clear();
                final SingleStepResultView singleTestResultView = new SingleStepResultView();
                final SingleStepResultPresenter singleStepResultPresenter = (SingleStepResultPresenter) singleTestResultView.getPresenter();
                singleStepResultPresenter.setViewForStep(newTestStep);
                testStepPane.getChildren().add(singleTestResultView.getView());
            }
        };
        this.testStepLst.getSelectionModel().selectedItemProperty().addListener(this.changeListener);
    }

    /**
     * Handles at most one step per call and then returns; the next call comes from
     * waitForTestStepFinished on the FX thread.
     */
    public void runNextTestStep() {
        btnResume.setVisible(false);
        btnBack.setVisible(true);
        if(listenForResetInputThread == null || !listenForResetInputThread.isAlive()) {
            listenForResetInputThread = new Thread(this::listForResetInput);
            listenForResetInputThread.setDaemon(true);
            listenForResetInputThread.start();
        }

        this.testStepPane.getChildren().clear();

        for (TestStep testStep : testPlan) {
            this.testStepLst.getSelectionModel().select(testStep);
            // Scrolls to the entry above the current step so the step is not pinned to the top;
            // for example, index 5 scrolls to 4, and indexes 0 and 1 do not scroll.
            if (this.testStepLst.getItems().indexOf(testStep) > 1) {
                this.testStepLst.scrollTo(this.testStepLst.getItems().indexOf(testStep) -1);
            }
            this.testStepLst.refresh();
            if (null != testStep.getFinalTestResult()) {
                // test step finished before continue with next one
                continue;
            } else {
                // test step not finished, run it and finish
                this.currentRunningTestStep = testStep;

                // Rechecked before every unfinished step, so the batch label and batch settings
                // follow the plan's RepeatTestPlan step.
                checkForRepeatTestPlan();
                if(testPlanCanceled.get()) {
                    return;
                }

                ExecutedTestStepPresenter executedTestStepPresenter = (ExecutedTestStepPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ExecutedTestStepView");

                try {
                    executedTestStepPresenter.setTestStep(testStep);
                    executedTestStepPresenter.init();

                    Node view = SceneFactorySingleton.getInstance().getView("ExecutedTestStepView").getView();
                    AnchorPane.setTopAnchor(view, 0d);
                    AnchorPane.setRightAnchor(view, 0d);
                    AnchorPane.setBottomAnchor(view, 0d);
                    AnchorPane.setLeftAnchor(view, 0d);
                    this.testStepPane.getChildren().add(view);
                    System.out.println("Starting teststep: "+testStep.toString());

                    // startTest runs off the FX thread so the UI stays responsive; a false return
                    // sets the cancel flag, which ends the wait loop without starting the next
                    // step.
                    Thread testStepThread = new Thread(()->{
                        if (!testStep.startTest()) {
                            testPlanCanceled.set(true);
                        }
                        testPlanRunning.set(true);
                    });

                    testStepThread.setDaemon(true);
                    testStepThread.start();



                    // These step types take input from the operator, so focus moves to their
                    // control.
                    if (testStep instanceof EnterDUTId || testStep instanceof PauseStep || testStep instanceof TextFieldStep || testStep instanceof InstructionStep) {
                        executedTestStepPresenter.focusOnTestStepElement();
                    }
                } catch (Exception e) {
                    this.btnBack.setVisible(true);
                    testStep.setFinalTestResult(new FinalDeviceTestResults(false, 0, ST_Caplink.getCurrentUser()));
                    testPlanCanceled.set(true);
                    e.printStackTrace();
                }
                // Even after an exception the waiter starts, but because the cancel flag is set it
                // returns without scheduling another step.
                waitForTestStepFinished();
                return;
            }
        }
        // Reached only when every step already has a final result.
        setDUTIDForAllSteps();
        this.setTestPlanResult();
        testPlanFinished.set(true);
        repeatTestPlan();
    }

    /**
     * Uses the first WaitForStartSignal step's interface, and does nothing when the plan has none.
     * It polls that interface's messages about every millisecond until the plan is cancelled. A
     * "Reset" message cancels the plan, restarts it from a clean state on the FX thread and posts
     * a started event.
     */
    private void listForResetInput() {
        WaitForStartSignal waitForStartSignal = null;
        for(TestStep step : this.testPlan) {
            if(step instanceof WaitForStartSignal) {
                waitForStartSignal = (WaitForStartSignal) step;
                break;
            }
        }
        if(waitForStartSignal == null) {
            return;
        }
        try {
            // Assumes the selected interface of that step's plugin provider is a USBCom; any other
            // type throws a ClassCastException here.
            USBCom usbCom = (USBCom)waitForStartSignal.getPluginProvider().getSelectedInterface();
            while (!testPlanCanceled.get()) {
                List<String> messages = usbCom.getAllMessages();
                if(messages.contains("Reset")) {
                    Platform.runLater(() -> {
                        System.out.println("Resetting testplan");
                        this.testPlanCanceled(new EventTestPlanCanceled());
                        try {
                            // Sleeps on the FX thread for half a second between the cancel and the
                            // reset.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The restarted run begins with run id 0.
                        getTestPlan().setRunID(0);
                        resetExecVars();
                        initView(getTestPlan());
                        SceneFactorySingleton.getInstance().showInMainView(TestPlanExecutionPresenter.SCENE_NAME);
                        // Deferred to a later FX pulse, so the view switch and the reset above
                        // take effect before the first step starts.
                        Platform.runLater(() -> {
                            runNextTestStep();
                        });
                        eventBus.post(new EventTestPlanStarted());
                    });
                }
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When several RepeatTestPlan steps qualify, the last one in the plan wins. Steps whose name
     * starts with "[-]" and deleted steps are skipped. When none qualifies, the previous
     * repeatTestPlan value is kept.
     */
    private void checkForRepeatTestPlan() {

        boolean repeat = false;

        for (TestStep stp : this.testPlan) {
            if (stp instanceof RepeatTestPlan && !stp.toString().startsWith("[-]") && !stp.isDeleted()) {
                repeatTestPlan = (RepeatTestPlan) stp;
                repeat = true;
            }
        }

        if(repeat) {
            try {
                isBatchTest.set(repeatTestPlan.isBatchTest());
                batchSize.set(repeatTestPlan.getBatchSize());
            } catch (Exception e) {
                e.printStackTrace();
            }


            // In the first batch round, and only while the running step is a
            // GeneratedTextFieldStep, every generated field step is marked as starting a new
            // batch.
            if(isBatchTest.get() && currentBatchNr.get() == 1) {
                for(TestStep stp : this.testPlan) {
                    if (stp instanceof GeneratedTextFieldStep && currentRunningTestStep instanceof  GeneratedTextFieldStep) {
                        GeneratedTextFieldStep generatedTextFieldStep = (GeneratedTextFieldStep) stp;
                        generatedTextFieldStep.setNewBatch(true);
                    }
                }
            }


            // For example, batch number 2 with size 5 shows "No 2 of 5"; with size 0 it shows "No
            // 2".
            if (isBatchTest.get() && batchSize.get()>0) {
                this.lblBatch.setVisible(true);
                this.lblBatch.setText("No " + currentBatchNr + " of " + batchSize.get());
            } else if(isBatchTest.get() && batchSize.get()==0) {
                this.lblBatch.setVisible(true);
                this.lblBatch.setText("No " + currentBatchNr);
            }
        }

    }

    private void showNotAllPassedConfrimation() {
    }

    /**
     * Called once the plan has finished a round; it clears the plan for the next round or shows
     * the quick results first.
     */
    private void repeatTestPlan() {

        if(repeatTestPlan == null) {
            return;
        }

        boolean showRepeatConfirmation = false;
        for (TestStep stp : this.testPlan) {
            if (stp instanceof RepeatTestPlan) {
                RepeatTestPlan repeatTestPlan = (RepeatTestPlan) stp;
                try {
                    // Reads the boolean "Not all passed warning" parameter of each RepeatTestPlan
                    // step, and the last one wins. If the parameter is missing, orNull gives null,
                    // and the resulting exception is caught, so the earlier value remains.
                    showRepeatConfirmation = ((DeviceTestParameterBool)Iterables.tryFind(repeatTestPlan.getTestParameters(), deviceParameter -> "Not all passed warning".equals(deviceParameter.getParameterName())).orNull()).isVal();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Quick results appear only when the plan was not cancelled, some step failed and the
        // warning is enabled; showQuickResults then holds the repeat until Resume.
        if (testPlanCanceled.get() || checkForAllStepsPassed() || !showRepeatConfirmation) {
            this.resetExecVars();
            testPlan.refresh();
        } else {
            this.showQuickResults();
        }

        // Outside a batch, every repetition restarts the run id at 0.
        if (!isBatchTest.get()) {
            testPlan.setRunID(0);
        }

        // Raises the round counter by exactly one, for example from 3 to 4.
        currentBatchNr.set(currentBatchNr.incrementAndGet());
        // A bounded batch ends when the counter passes its size; for example, with size 3, the
        // counter becomes 4 after the third round. The plan then stays finished, no waiter is
        // started, and a batch size that started at zero is restored to "0".
        if (isBatchTest.get() && batchSize.get()>0 && currentBatchNr.get() > batchSize.get()) {
        	this.repeatTestPlan.setFinalTestResult(null);
            isBatchTest.set(false);
            batchSize.set(0);
            this.lblBatch.setVisible(false);
            this.testPlanFinished.set(true);
            if(repeatTestPlan.wasZeroAtStart()) {
                repeatTestPlan.setBatchSize("0");
            }
        } else	if(this.repeatTestPlan != null) {
            // The waiter sleeps in 50 ms steps until Resume or a cancel, then schedules the next
            // round on the FX thread and posts a started event.
            repeatWaiter = new Thread(()->{
                while (!readyToRepeat.get() && !testPlanCanceled.get()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // Back left the quick results, so this round is not started.
                        return;
                    }
                }

                Platform.runLater(()->{
                    this.runNextTestStep();
                });

                eventBus.post(new EventTestPlanStarted());
            });
            repeatWaiter.start();
        }
    }

    /**
     * Sets readyToRepeat to false so the repeat waiter holds until Resume. The quick results table
     * then replaces the step pane, inset from its edges.
     */
    public void showQuickResults() {
        readyToRepeat.set(false);
        showRepeatConfirmation(this.testPlan);
        btnResume.setVisible(true);
        this.testStepPane.getChildren().clear();
        Node view = SceneFactorySingleton.getInstance().getView("QuickResultsTableView").getView();
        AnchorPane.setTopAnchor(view, 50d);
        AnchorPane.setRightAnchor(view, 20d);
        AnchorPane.setBottomAnchor(view, 100d);
        AnchorPane.setLeftAnchor(view, 20d);
        this.testStepPane.getChildren().add(view);
        try {
            QuickResultsTablePresenter quickResultsTablePresenter = ((QuickResultsTablePresenter)SceneFactorySingleton.getInstance().getPresenterForView("QuickResultsTableView"));
            quickResultsTablePresenter.initQuickResultsTable(this.testPlan);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows a one-button notice that not every step passed; the button only hides the notice.
     */
    public void showRepeatConfirmation(TestPlan testPlan) {
        ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
        Action actionConfirm = new Action("\u2713", (ae)->{
            sceneFactorySingleton.hideNotification();
        });
        Action[] actions = new Action[1];
        actions[0] = actionConfirm;
        sceneFactorySingleton.showConfirmationNotification(translation.getString("notAllStepsPassed"), actions);
    }
    /**
     * The last non-empty DUT id among the step results wins and is then written into every step's
     * result and saved. For example, ids "", "A12" and "" give "A12" for all three steps. If no
     * step has an id, nothing is changed.
     */
    private void setDUTIDForAllSteps() {
        String dutID = "";
        for (TestStep testStep : this.testPlan) {
            if(testStep.getFinalTestResult() != null && !testStep.getFinalTestResult().getDutID().equals("")) {
                dutID = testStep.getFinalTestResult().getDutID();
            } else {
                System.out.println("No final result for: "+testStep.toString());
            }
        }
        if (!Objects.equals(dutID, "")) {
            for (TestStep testStep : this.testPlan) {
                // Every result is non-null here, because this method is reached only after
                // runNextTestStep found a result on every step.
                testStep.getFinalTestResult().setDutID(dutID);
                Objects.requireNonNull(ST_Caplink.getTheDAOFactory()).updateResult(testStep.getFinalTestResult());
            }
        }
    }

    /**
     * Outside a batch, the icon follows checkForAllStepsPassed. In a bounded batch, every round
     * before the last counts as not passed; for example, with size 3, rounds 1 and 2 show red. The
     * last round and unbounded batches show green without checking the steps.
     */
    private void setTestPlanResult() {
        boolean allPassed = true;
        this.testStepPane.getChildren().clear();

        if (!isBatchTest.get()) {
            allPassed = checkForAllStepsPassed();
        } else if (currentBatchNr.get() < batchSize.get() && batchSize.get() > 0) {
            allPassed = false;
        }

        HBox iconBox = new HBox();
        iconBox.setFillHeight(true);
        iconBox.setAlignment(Pos.CENTER);
        AnchorPane.setTopAnchor(iconBox, 0d);
        AnchorPane.setRightAnchor(iconBox, 0d);
        AnchorPane.setBottomAnchor(iconBox, 0d);
        AnchorPane.setLeftAnchor(iconBox, 0d);
        this.testStepPane.getChildren().add(iconBox);

        MDL2IconFont icon = new MDL2IconFont("\uEA39");
        icon.setStyle("-fx-text-fill: tomato");
        if (allPassed) {
            icon = new MDL2IconFont("\uE930");
            icon.setStyle("-fx-text-fill: lightgreen");
        }
        icon.setSize(300);
        iconBox.getChildren().add(icon);
        btnBack.setVisible(true);
        // Both events carry the same pass flag that chose the icon.
        eventBus.post(new EventTestPlanRunning(false, true, allPassed));

        eventBus.post(new EventTestPlanEnded(allPassed));
    }

    /**
     * RepeatTestPlan steps are ignored, so they never cause a fail.
     */
    private boolean checkForAllStepsPassed() {
        for (TestStep testStep : this.testPlan) {
            if(!(testStep instanceof RepeatTestPlan) && !testStep.wasSuccesful()) {
                return false;
            }
        }
        return true;
    }

    private boolean checkForAllStepsFinished() {
        for (TestStep testStep : this.testPlan) {
            if (testStep.getFinalTestResult() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Polls every 50 ms on a daemon thread. A cancel ends the thread without scheduling anything.
     * Otherwise the thread pauses 250 ms, then refreshes the list and runs the next step on the FX
     * thread. An interrupt is logged and the next step is still scheduled.
     */
    private void waitForTestStepFinished() {
        Thread thread = new Thread(() -> {
            try {
                while (!currentRunningTestStep.isFinished() && !testPlanCanceled.get()) {
                    Thread.sleep(50);
                }
                if(testPlanCanceled.get()) {
                    return;
                }
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(()->{
                this.testStepLst.refresh();
                this.runNextTestStep();
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    public TestPlan getTestPlan() {
        return testPlan;
    }

    /**
     * Also points each step back at this plan, which both initView and resetExecVars rely on.
     */
    public void setTestPlan(TestPlan testPlan) {
        this.testPlan = testPlan;
        //set testplan for all steps
        testPlan.forEach((t)->{
            t.setTestplan(testPlan);
        }
        );
    }

    @Subscribe
    public void appClosed(EventApplicationClosed eventApplicationClosed) {
        System.out.println("ApplicationClosedEvent");
        testPlanCanceled.set(true);
    }

    @Subscribe
    public void testPlanCanceled(EventTestPlanCanceled eventTestPlanCanceled) {
        this.eventBus.post(new EventTestPlanRunning(false, false, false));
        System.out.println("EventTestPlanCanceled");
        testPlanCanceled.set(true);
        Platform.runLater(()-> this.currentRunningTestStep.setTestStatus(this.translation.getString("canceled")));
        this.testPlanFinished.set(true);
        this.btnBack.setVisible(true);
        this.isBatchTest.set(false);
        for (TestStep step : this.testPlan) {
            if(step instanceof ExportToPDFStep) {
                ExportToPDFStep exportStep = (ExportToPDFStep)step;
                if("Batch".equals(exportStep.getModeValue())) {
                    PDFTools.createBatchPDF(this.testPlan);
                    break;
                }
            }
        }
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void testPlanFailed(EventTestPlanFailed eventTestPlanFailed) {
        for (TestStep step : this.testPlan) {
            if(step.getFinalTestResult() == null) {
                step.setFinalTestResult(new FinalDeviceTestResults(false, this.testPlan.getRunID(), ST_Caplink.getCurrentUser()));
            }
        }
    }

	public String getStartedFromView() {
		return startedFromView;
	}

	public void setStartedFromView(String startedFromView) {
		this.startedFromView = startedFromView;
	}

}
