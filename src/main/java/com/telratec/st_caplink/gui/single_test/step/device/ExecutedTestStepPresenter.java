/*
 * Shows one running test step in a JavaFX view. init() binds the progress bar and status label to
 * the step, then either builds controls for that step type inside valBox or, for measuring steps,
 * builds two TilesFX gauges and listens to the step's current values list. Each status change
 * colors the status box and may swap in a discharge label. A final result with a green or red
 * status leads to setEndState, which stores the result or detaches the listener. stopTest cancels
 * the step and posts events on the shared EventBus. The step field, both gauges, the last units
 * and the busy flag are shared by these paths.
 */
package com.telratec.st_caplink.gui.single_test.step.device;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.gui.events.EventTestPlanEnded;
import com.telratec.st_caplink.gui.events.EventTestPlanRunning;
import com.telratec.st_caplink.gui.single_test.step.SingleTestStepPresenter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTestSorter;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.CurrentValues;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.Discharge;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutput;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.SetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.VoltageCurveTest;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForDeviceEventStep;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForStartSignal;
import com.telratec.st_caplink.testplan.teststeps.device.utils.UnitUtils;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.LogicStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import eu.hansolo.tilesfx.Tile;
import eu.hansolo.tilesfx.TileBuilder;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.measure.unit.Unit;

import org.controlsfx.control.action.Action;
import org.jscience.physics.amount.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of the executed step view. getTestStep() must return the step to show and the FXML
 * fields must be injected before init() runs, because init uses valBox, lblTestName and btnStop
 * right away.
 */
public class ExecutedTestStepPresenter extends SingleTestStepPresenter {
    private static final  transient Logger log = LoggerFactory.getLogger(ExecutedTestStepPresenter.class);
    /**
     * Key under which SceneFactorySingleton holds this view; it is used here to fetch the view's
     * resource bundle.
     */
    public static final String SCENE_NAME = "ExecutedTestStepView";
    @FXML
    ProgressBar testProgressBar;
    @FXML
    Label lblResult, lblMeasVar1, lblMeasVar2, lblMeasVal1, lblMeasVal2, lblMeasUnit1, lblMeasUnit2, lblTestName;
    @FXML
    HBox valBox, statusBox;
    @FXML
    Button btnStop;
    /**
     * Typed input field, created by init only for EnterDUTId and for TextFieldStep steps that need
     * a value; their submit handlers read it.
     */
    TextField txtdutID;
    /**
     * Control that focusOnTestStepElement focuses; init sets it only when it builds an input
     * field, otherwise it stays null.
     */
    Node nodeToFocus;

    /**
     * Gauges built by setMeasLabels and changed by updateTilesWithLastMeasurement and the limit
     * methods; they are not created for steps that get their own controls.
     */
    Tile firstValTile;
    Tile secValTile;
    /**
     * Decimals shrink as the integer part grows: getDeciFormat picks five, four or three decimals,
     * e.g. 3.14159 with #0.00000 shows 3.14159 and 47.2 with #0.0000 shows 47.2000.
     */
    DecimalFormat oneBefore = new DecimalFormat("#0.00000");
    DecimalFormat twoBefore = new DecimalFormat("#0.0000");
    DecimalFormat threeBefore = new DecimalFormat("#0.000");
    /**
     * Renders limit values in exponent form, e.g. 4700 becomes 4.7E3. The string goes to
     * UnitUtils.getExpFromDoubleString, whose result selects the sub unit through getSubUnit.
     */
    DecimalFormat scientific = new DecimalFormat("0.#####E0");

    /**
     * Sub units used at the last limit update of each gauge. setMeasLabels resets them to null, so
     * the first reading that carries a unit always triggers a limit update.
     */
    Unit firstValLastUnit, secValLastUnit;
    /**
     * Busy flag that the values listener sets around each tile update. A new update waits while it
     * is true.
     */
    AtomicBoolean semaphore = new AtomicBoolean(false);

    /**
     * updateSecLimit records the second gauge's current bounds in the second pair.
     */
    double lastFirstValueUpperLimit = 0;
    double lastSecondUpperValLimit = 0;
    double lastFirstValueLowerLimit = 0;
    double lastSecondLowerValLimit = 0;

    /**
     * Application-wide bus on which this presenter posts the running, canceled and ended states of
     * the test plan.
     */
    EventBus eventBus = ST_Caplink.getEventBus();
    /**
     * Step cast to DeviceTestStep. setMeasLabels sets it, and so do several init branches. It
     * stays null for logic steps, which is why colorStatus checks it before use.
     */
    DeviceTestStep testStep;
    /**
     * Kept in a field so that setEndState and stopTest can remove this same listener from the
     * step's current values.
     */
    ListChangeListener<CurrentValues> changeListener;
    /**
     * Kept in a field so that a later bindTaskForProgressBar call can remove the previous listener
     * before adding a new one.
     */
    ChangeListener resultLblChangeListener;

    /**
     * Bundle of this view. Status texts are looked up in it with the literal status text as key.
     */
    ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

    /**
     * Statuses that mean waiting or in progress, in English and German. colorStatus tests for an
     * exact match and for containment, e.g. "SORT: CAT 2" contains "SORT: CAT" and turns yellow.
     * The trailing spaces in some entries therefore matter for the containment test.
     */
    List<String> yellowStatusMessages = Arrays.asList("Running...", "Preparing Device...", "Waiting for Connection...", "Measuring...", "Value invalid", "Pause...", "Charging...", "Holding Voltage...", "Please enter DUT ID...", "Discharging DUT...", "Connecting...", "Test Cage door is open. Close to continue.", "Please enter value", "SORT: CAT", "Test wird ausgeführt... ", "Wird ausgeführt... ", "Gerät wird vorbereitet... ", "Warte auf Verbindung... ", "Ungültiger Wert ", "Messung... ", "Pause... ", "Lade... ", "Halte Spannung... ", "Bitte DUT ID eingeben... ", "Entlade DUT... ", "Verbinde... ", "Testkäfigtür ist offen. Schließen um fortzufahren... ", "Bitte Wert eingeben... ", "Bitte Wert eingeben für ", "BITTE TESTKÄFIG SCHLIESSEN ", "BITTE TESTKÄFIG ÖFFNEN ", "Interlock ist aktiv! ", "Warte auf Startsignal...",
            "Entlade DUT erneut...", "Wait for Start Signal...", "Checking conditions...", "Generate Label...", "Connecting to printer...", "Verbinde mit Drucker...", "Erzeuge Label...", "Prüfe Bedingungen...", "Safety Discharged", "Sicherheitsentladung", "Gerät wird vorbereitet...", "Warte auf Verbindung...", "Wird ausgeführt", "Verbinde...");

    /**
     * Called by the FXML loader after injection. All setup waits for init, when a step is
     * available.
     */
    @FXML
    public void initialize() {
    }

    /**
     * Gives focus back to the input built by init. The submit handlers call it after rejecting an
     * entry so the operator can type again.
     */
    public void focusOnTestStepElement() {
        if (nodeToFocus != null) {
            nodeToFocus.requestFocus();
        }
    }

    /**
     * Sizes the first gauge from the step's limits and places both gauges in valBox. The range
     * starts at 0..1, and limits within -1..1 leave it unchanged. With a base unit, limits are
     * converted to the sub unit chosen from a limit's exponent. Without one, they are used raw,
     * e.g. lower 2 and upper 5 give 2..5. The second gauge always starts at 0..1.
     */
    private void setMeasLabels() {
        testStep = ((DeviceTestStep) getTestStep());
        firstValLastUnit = null;
        secValLastUnit = null;
        double upperLimitVal = 1.0;
        double lowerLimitVal = 0;
        // Only a nonzero lower limit outside -1..1 is used here, e.g. lower 0.5 keeps the default
        // 0..1.
        if (testStep.getLowerLimitValue() != 0 && ((testStep.getLowerLimitValue() > 1 || testStep.getLowerLimitValue() < -1))) {
            if (testStep.getVal1BaseUnit() != null) {
                lowerLimitVal = Amount.valueOf(testStep.getLowerLimitValue(), testStep.getVal1BaseUnit()).doubleValue(UnitUtils.getSubUnit(testStep.getVal1BaseUnit(), UnitUtils.getExpFromDoubleString(scientific.format(testStep.getLowerLimitValue()))));
                // The upper bound starts at twice the converted lower, e.g. 4.7 gives 4.7..9.4.
                // The block below replaces it when the upper limit is also outside -1..1.
                upperLimitVal = lowerLimitVal * 2;
            } else {
                lowerLimitVal = testStep.getLowerLimitValue();
                upperLimitVal = testStep.getUpperLimitValue();
            }
        }

        // A large upper limit picks the sub unit for both bounds, and the lower bound is redone in
        // that same unit.
        if (testStep.getUpperLimitValue() != 0 && ((testStep.getUpperLimitValue() > 1 || testStep.getUpperLimitValue() < -1))) {
            if (testStep.getVal1BaseUnit() != null) {

                upperLimitVal = Amount.valueOf(testStep.getUpperLimitValue(), testStep.getVal1BaseUnit()).doubleValue(UnitUtils.getSubUnit(testStep.getVal1BaseUnit(),  UnitUtils.getExpFromDoubleString(scientific.format(testStep.getUpperLimitValue()))));
            } else {
                upperLimitVal = testStep.getUpperLimitValue();
            }

            if (testStep.getLowerLimitValue() != 0) {
                if (testStep.getVal1BaseUnit() != null) {
                    // The sub unit comes from the upper limit's exponent, not the lower's, so both
                    // bounds end up on one scale.
                    lowerLimitVal = Amount.valueOf(testStep.getLowerLimitValue(), testStep.getVal1BaseUnit()).doubleValue(UnitUtils.getSubUnit(testStep.getVal1BaseUnit(), UnitUtils.getExpFromDoubleString(scientific.format(testStep.getUpperLimitValue()))));
                } else {
                    lowerLimitVal = testStep.getLowerLimitValue();
                }
            }
        }
        // Bounds are rounded to two decimals, e.g. 12.3456 becomes 12.35. The three-decimal format
        // is only a start; each update swaps it to fit the value.
        firstValTile = TileBuilder.create().skinType(Tile.SkinType.GAUGE).prefSize(400, 300).minValue(Math.round(lowerLimitVal * 100.0) / 100.0).maxValue(Math.round(upperLimitVal * 100.0) / 100.0).unit(" ").value(0).title(testStep.getVal1Caption()).customDecimalFormatEnabled(true).customDecimalFormat(threeBefore).backgroundColor(Color.web("#0070C0")).build();
        firstValTile.thresholdVisibleProperty().setValue(false);
        firstValTile.setAnimationDuration(100);
        firstValTile.setMinMeasuredValueVisible(false);
        // The second gauge starts at 0..1. updateSecLimit resizes it around the first nonzero
        // reading.
        secValTile = TileBuilder.create().skinType(Tile.SkinType.GAUGE).prefSize(400, 300).minValue(0).maxValue(1).unit(" ").value(0).title(testStep.getVal2Caption()).customDecimalFormatEnabled(true).customDecimalFormat(threeBefore).backgroundColor(Color.web("#0070C0")).build();
        secValTile.thresholdVisibleProperty().setValue(false);
        secValTile.setMinMeasuredValueVisible(false);
        secValTile.setAnimationDuration(100);

        // Clearing first keeps a repeated call from stacking gauges. init later removes index 1,
        // which relies on the second gauge being added second.
        valBox.getChildren().clear();
        valBox.getChildren().addAll(firstValTile, secValTile);

    }


    /**
     * Builds the view for the current step: posts a running event, binds status and progress, then
     * chooses controls by the step's type. The gauge branch is reached only when the big type test
     * below fails.
     */
    public void init() {
        // The running state is posted before anything is built. setEndState and stopTest post the
        // same event type with other flags.
        eventBus.post(new EventTestPlanRunning(true, false, false));
        valBox.setAlignment(Pos.CENTER);
        // Binding comes before any branch, so every step type gets progress, status text and
        // status coloring.
        bindTaskForProgressBar();
        lblTestName.setText(getTestStep().toString());
        String config = "";
        if ((getTestStep() instanceof SetRelaisMatrix)) {

            try {
                // tryFind yields null when no parameter has that name, so getChosenVal throws and
                // the Function parameter is tried next. If both are missing, config stays as it
                // was and both traces are printed.
                config = ((DeviceTestParameterList) Iterables.tryFind(getTestStep().getTestParameters(), deviceParameter -> "Input Device".equals(deviceParameter.getParameterName())).orNull()).getChosenVal();
            } catch (Exception e) {
                try {
                    config = ((DeviceTestParameterList) Iterables.tryFind(getTestStep().getTestParameters(), deviceParameter -> "Function".equals(deviceParameter.getParameterName())).orNull()).getChosenVal();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    e.printStackTrace();
                }
            }
        }
        // Steps without measurement values get their own controls; a discharging relais matrix shows the gauge
        if (((getTestStep() instanceof WaitForDeviceEventStep) || (getTestStep() instanceof SetRelaisMatrix) || (getTestStep() instanceof Correction) || (getTestStep() instanceof EnterDUTId) || (getTestStep() instanceof PrintLabelStep) || !(getTestStep() instanceof DeviceTestStep) || (getTestStep() instanceof Discharge)
                || (getTestStep() instanceof WaitForStartSignal) || ((getTestStep() instanceof ResetSorterStep) || (getTestStep() instanceof SetSorterStep) || (getTestStep() instanceof RepeatTestPlan) || (getTestStep() instanceof SetDigitalOutput))) && !((getTestStep() instanceof SetRelaisMatrix) && config.endsWith("Discharge"))) {
            // The negated DeviceTestStep test sends every non-device step here too, logic steps
            // included. Only measuring device steps, plus relais matrix steps whose config ends
            // with Discharge, reach the gauge branch.
            valBox.getChildren().clear();

            if (getTestStep() instanceof EnterDUTId) {
                valBox.getChildren().clear();
                EnterDUTId enterDUTId = ((EnterDUTId) getTestStep());
                Label lbldutID = new Label("Device under test ID");
                lbldutID.getStyleClass().add("fontSizeWhite");
                txtdutID = new TextField();
                txtdutID.getStyleClass().add("fontSizeBlack");
                Button btnSubmit = new Button("Set");
                btnSubmit.setDefaultButton(true);
                // Cuts the input by the step's beginning and ending indices, with 0 meaning not
                // set, e.g. beginning 2, ending 6 and "AB1234XY" give "1234". An input shorter
                // than the ending index makes substring throw inside the handler, and the step
                // stays unfinished.
                btnSubmit.setOnAction(event -> {
                    String input = txtdutID.getText();
                    DeviceTestParameterText startsWith = (DeviceTestParameterText) Iterables.tryFind(enterDUTId.getTestParameters(), deviceParameter -> "Valid input starts with".equals(deviceParameter.getParameterName())).orNull();
                    if (enterDUTId.getInputBeginning() != 0 && enterDUTId.getInputEnding() != 0) {
                        input = input.substring(enterDUTId.getInputBeginning(), enterDUTId.getInputEnding());
                    } else if (enterDUTId.getInputBeginning() != 0 && enterDUTId.getInputEnding() == 0) {
                        input = input.substring(enterDUTId.getInputBeginning());
                    } else if (enterDUTId.getInputBeginning() == 0 && enterDUTId.getInputEnding() != 0) {
                        input = input.substring(0, enterDUTId.getInputEnding());
                    }
                    // The prefix rule applies only when a "Valid input starts with" parameter is
                    // present. A mismatch shows a warning built from three bundle texts and leaves
                    // the step running.
                    if (startsWith != null && (startsWith.getTextValue() != "") && !(startsWith == null || input.startsWith(startsWith.getTextValue()))) {
                        ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
                        translation.getString("pleaseEnter");
                        translation.getString("toContinue");
                        translation.getString("doesNotMatchRequirements");
                        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
                        sceneFactorySingleton.showWarningNotification(translation.getString("doesNotMatchRequirements")+ " - " + translation.getString("pleaseEnter")  + "\"" + startsWith.getTextValue() + "\"" + translation.getString("toContinue"), true);
                    } else {
                        // Only an accepted entry reaches these calls: the cut ID is stored first,
                        // then the step is marked finished.
                        enterDUTId.setDutID(input);
                        enterDUTId.setIsFinished(true);
                    }

                });
                valBox.getChildren().add(lbldutID);
                valBox.getChildren().add(txtdutID);
                valBox.getChildren().add(btnSubmit);
                nodeToFocus = txtdutID;
            } else if ((getTestStep() instanceof SetRelaisMatrix)) {
                // Unlock and Neutral are shown alone. Other configs get both output terminals
                // appended as "<config> <plus>, <minus>". If either terminal parameter is missing,
                // the exception is swallowed and config keeps its earlier text.
                if (!(config.equals("Unlock") || config.equals("Neutral"))) {
                    try {
                        config = config + " " + ((DeviceTestParameterList) Iterables.tryFind(getTestStep().getTestParameters(), deviceParameter -> "Output Terminal +".equals(deviceParameter.getParameterName())).orNull()).getChosenVal() + ", " + ((DeviceTestParameterList) Iterables.tryFind(getTestStep().getTestParameters(), deviceParameter -> "Output Terminal -".equals(deviceParameter.getParameterName())).orNull()).getChosenVal();
                    } catch (Exception ignored) {
                    }
                }
                Label configStr = new Label(config);
                configStr.setId("fontSizeWhiteBold");
                valBox.getChildren().add(configStr);
            } else if ((getTestStep() instanceof SetSorterStep)) {
                SetSorterStep setSorterStep = (SetSorterStep) getTestStep();
                // The plan is handed to the step before its sorter steps are searched below.
                setSorterStep.updateSorterSteps(getTestStep().getTestplan());
                // requireNonNull throws when the "Depending on" parameter is missing, so init
                // stops before any sorter label is added.
                DeviceTestParameterList sortStep = (DeviceTestParameterList) Objects.requireNonNull(Iterables.tryFind(getTestStep().getTestParameters(), deviceParameter -> "Depending on".equals(deviceParameter.getParameterName())).orNull());
                String sortStepName = "";
                if (sortStep != null) {
                    sortStepName = sortStep.getChosenVal();
                }
                CapacityTestSorter capacityTestSorter = new CapacityTestSorter();

                System.out.println("Sortstep name:" + sortStepName);
                // Keeps the last CapacityTestSorter whose text equals the chosen name. With no
                // match, the freshly created sorter is used.
                for (TestStep step : getTestStep().getTestplan()
                ) {
                    if (step instanceof CapacityTestSorter && step.toString().equals(sortStepName)) {
                        capacityTestSorter = (CapacityTestSorter) step;
                    }
                }
                // The category is the text before the first semicolon, e.g. "CAT2;x" gives the
                // label "Set CAT2". A text without a semicolon is used whole.
                String cat = capacityTestSorter.getFinalTestResult().getOtherResult().split(";")[0];

                Label sortStr = new Label("Set " + cat);
                sortStr.setId("fontSizeWhiteBold");
                valBox.getChildren().add(sortStr);

            } else if (!(getTestStep() instanceof PauseStep) && !(getTestStep() instanceof InstructionStep)) {
                if ((getTestStep() instanceof Discharge)) {
                    valBox.getChildren().clear();
                    Label configStr = new Label("Discharge");
                    configStr.setId("fontSizeWhiteBold");
                    valBox.getChildren().add(configStr);
                } else if ((getTestStep() instanceof TextFieldStep)) {
                    valBox.getChildren().clear();
                    TextFieldStep textFieldStep = (TextFieldStep) getTestStep();

                    DeviceTestParameterBool useDefVal = (DeviceTestParameterBool) Iterables.tryFind(textFieldStep.getTestParameters(), deviceParameter -> "Use defined value".equals(deviceParameter.getParameterName())).orNull();
                    DeviceTestParameterBool checkIfAlreadyUsed = (DeviceTestParameterBool) Iterables.tryFind(textFieldStep.getTestParameters(), deviceParameter -> "Check if value already used".equals(deviceParameter.getParameterName())).orNull();
                    DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(textFieldStep.getTestParameters(), deviceParameter -> "Name".equals(deviceParameter.getParameterName())).orNull();
                    DeviceTestParameterNumeric minLen = (DeviceTestParameterNumeric) Iterables.tryFind(textFieldStep.getTestParameters(), deviceParameter -> "Minimal Length".equals(deviceParameter.getParameterName())).orNull();

                    // When "Use defined value" is missing or true, the step finishes at once and
                    // no input is shown.
                    if (useDefVal == null || useDefVal.isVal()) {
                        textFieldStep.setIsFinished(true);
                    } else {
                        Label lbldutID = new Label(translation.getString("Textieldvalue") + "\"" + name.getTextValue() + "\"");
                        lbldutID.getStyleClass().add("fontSizeWhite");
                        txtdutID = new TextField();
                        txtdutID.getStyleClass().add("fontSizeBlack");
                        Button btnSubmit = new Button("Set");
                        btnSubmit.setDefaultButton(true);
                        btnSubmit.setOnAction(event -> {
                            String input = txtdutID.getText();

                            // The length check runs first, then the database check, and only input
                            // passing both is stored and finishes the step. E.g. with minimal
                            // length 8, "ABC" shows the too-short warning and focus returns to the
                            // field.
                            if (minLen != null && minLen.getSetValBase() > 0 && input.length() < minLen.getSetValBase()) {
                                SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
                                sceneFactorySingleton.showWarningNotification(translation.getString("titleTextFieldValueTooShort"), true);
                                focusOnTestStepElement();
                            } else if (checkIfAlreadyUsed != null && checkIfAlreadyUsed.isVal() && ST_Caplink.getTheDAOFactory().checkForTextFieldValueAlreadyInDB(input)) {
                                SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
                                sceneFactorySingleton.showWarningNotification(name.getTextValue() + " " + translation.getString("titleTextFieldValueAlreadyInDB"), true);
                                focusOnTestStepElement();
                            } else {
                                textFieldStep.setValue(input);
                                textFieldStep.setIsFinished(true);
                            }
                        });
                        valBox.getChildren().add(lbldutID);
                        valBox.getChildren().add(txtdutID);
                        valBox.getChildren().add(btnSubmit);
                        nodeToFocus = txtdutID;
                    }
                } else if ((getTestStep() instanceof RepeatTestPlan)) {
                    valBox.getChildren().clear();
                    RepeatTestPlan repeatTestPlan = (RepeatTestPlan) getTestStep();
                    // Repeat steps finish as soon as they are shown and leave valBox empty.
                    repeatTestPlan.setIsFinished(true);

                } else if ((getTestStep() instanceof PrintLabelStep)) {
                    // The step is only cached; the label step adds no controls, so valBox stays
                    // empty.
                    testStep = ((DeviceTestStep) getTestStep());

                } else if ((getTestStep() instanceof WaitForDeviceEventStep)) {
                    testStep = (DeviceTestStep) getTestStep();
                    // The label joins the parameter name and the chosen value with a space, e.g.
                    // "Wait for <value>".
                    DeviceTestParameterList deviceTestParameterList = ((DeviceTestParameterList) Iterables.tryFind(getTestStep().getTestParameters(), deviceParameter -> "Wait for".equals(deviceParameter.getParameterName())).orNull());
                    Label configStr = new Label(deviceTestParameterList.getParameterName() + " " + deviceTestParameterList.getChosenVal());
                    configStr.setId("fontSizeWhiteBold");
                    valBox.getChildren().add(configStr);

                }else if ((getTestStep() instanceof WaitForStartSignal)) {
                    VBox controlBox = new VBox();
                    controlBox.setSpacing(20);
                    controlBox.setAlignment(Pos.CENTER);
                    testStep = (DeviceTestStep) getTestStep();
                    Label configStr = new Label("Wait for start signal");
                    configStr.setId("fontSizeWhiteBold");
                    controlBox.getChildren().add(configStr);

                    Button btnManualStart = new Button("Manual Start");
                    // Manual start first asks for confirmation. Only the ✓ action stops the wait
                    // and sets a final result built with true, the plan's run ID and the current
                    // user. X just closes the notification.
                    btnManualStart.setOnAction(event -> {
                        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();

                        Action actionConfirm = new Action("✓", actionEvent -> {
                            // The lambda reads the testStep field when it runs, not when it is
                            // created.
                            WaitForStartSignal waitForStartSignal = (WaitForStartSignal) testStep;
                            waitForStartSignal.stopWaitingForEvent();
                            testStep.setFinalTestResult(new FinalDeviceTestResults(true, testStep.getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
                            sceneFactorySingleton.hideNotification();
                        });

                        Action actionCancel = new Action("X", actionEvent -> {
                            sceneFactorySingleton.hideNotification();
                        });

                        Action[] actions = {actionConfirm, actionCancel};


                        sceneFactorySingleton.showConfirmationNotification(translation.getString("startTestManual") + " - " + translation.getString("confirmManualStart"), actions);
                    });
                    btnManualStart.setId("fontSizeBlack");

                    controlBox.getChildren().add(btnManualStart);
                    valBox.getChildren().add(controlBox);

                } else if ((getTestStep() instanceof SetDigitalOutput)) {
                    testStep = (DeviceTestStep) getTestStep();
                    Label configStr = new Label("Set Output");
                    configStr.setId("fontSizeWhiteBold");
                    valBox.getChildren().add(configStr);

                }
                else if ((getTestStep() instanceof ResetSorterStep)) {

                    testStep = (DeviceTestStep) getTestStep();

                    Label configStr = new Label("Reset sorter output");
                    configStr.setId("fontSizeWhiteBold");
                    valBox.getChildren().add(configStr);
                }
            } else {
                // Reached for pause and instruction steps; the cast expects both to be LogicStep.
                LogicStep step = (LogicStep) getTestStep();
                VBox mainBox = new VBox();
                mainBox.setAlignment(Pos.CENTER);
                mainBox.setSpacing(10);
                HBox confirmBox = new HBox();
                confirmBox.setSpacing(20);
                mainBox.getChildren().add(confirmBox);
                // The instruction text is inserted at index 0, so it sits above the confirm row.
                if ((getTestStep() instanceof InstructionStep)) {
                    DeviceTestParameterText instruction = (DeviceTestParameterText) Iterables.tryFind(step.getTestParameters(), deviceParameter -> "Instruction".equals(deviceParameter.getParameterName())).orNull();
                    Label lblInstruction = new Label(instruction.getTextValue());
                    lblInstruction.setId("fontSizeWhiteBold");
                    mainBox.getChildren().add(0, lblInstruction);
                }

                DeviceTestParameterBool contOnConf = (DeviceTestParameterBool) Iterables.tryFind(step.getTestParameters(), deviceParameter -> "Continue on Confirm".equals(deviceParameter.getParameterName())).orNull();

                DeviceTestParameterText confirmPhrase = (DeviceTestParameterText) Iterables.tryFind(step.getTestParameters(), deviceParameter -> "Confirm phrase".equals(deviceParameter.getParameterName())).orNull();
                Button btnSubmit = new Button("Continue");
                TextField txtConfirmPhrase = new TextField("");
                txtConfirmPhrase.getStyleClass().add("fontSizeBlack");
                txtConfirmPhrase.setPromptText(translation.getString("titleConfirmPhrase"));
                // Focus goes to the phrase field even when the row holding it is not added below.
                nodeToFocus = txtConfirmPhrase;
                // When "Continue on Confirm" is missing or false, no input is shown and this view
                // offers no way to finish the step.
                if (contOnConf != null && contOnConf.isVal()) {
                    btnSubmit.setDefaultButton(true);
                    btnSubmit.setOnAction(event -> {
                        // The typed text must equal the confirm phrase exactly, case included.
                        // Otherwise a warning quotes the phrase and the step keeps waiting.
                        if (txtConfirmPhrase.getText().equals(confirmPhrase.getTextValue())) {
                            if (getTestStep() instanceof PauseStep) {
                                PauseStep pauseStep = (PauseStep) getTestStep();
                                pauseStep.setIsFinished(true);
                            } else if (getTestStep() instanceof InstructionStep) {
                                InstructionStep instructionStep = (InstructionStep) getTestStep();
                                instructionStep.setIsFinished(true);
                            }
                        } else {
                            ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
                            SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
                            sceneFactorySingleton.showWarningNotification(translation.getString("titleConfirmPhrase") + " - " + translation.getString("pleaseEnterPhrase") + " \"" + confirmPhrase.getTextValue() + "\" " + translation.getString("toContinue"), true);
                        }
                    });
                    confirmBox.getChildren().addAll(txtConfirmPhrase, btnSubmit);
                }
                valBox.getChildren().add(mainBox);

            }
        } else {
            // setMeasLabels must come first, because it builds the tiles and sets testStep, both
            // of which the listener added next uses.
            setMeasLabels();
            bindValueTiles();
            // These steps show only one value, so the second gauge at index 1 is taken out of
            // valBox. The tile object remains and still gets updated.
            if ((getTestStep() instanceof SetRelaisMatrix) && config.endsWith("Discharge") || testStep instanceof ResistanceTest || testStep instanceof VoltageCurveTest) {
                valBox.getChildren().remove(1);
            }

        }

        // Every step type ends init with a visible Stop button.
        btnStop.setText("Stop");
        btnStop.setVisible(true);
    }

    /**
     * When the status becomes the discharge text, in English or German, on a relais matrix step,
     * the gauges are replaced with a plain Discharge label. The status listener calls it after
     * each change.
     */
    private void checkAndPrepareForDischarge() {
        if (lblResult.getText() != null && (lblResult.getText().equals("Discharging DUT...") || lblResult.getText().equals("Entlade DUT..."))&& getTestStep() instanceof SetRelaisMatrix) {
            if ((getTestStep() instanceof SetRelaisMatrix)) {
                valBox.getChildren().clear();
                Label configStr = new Label("Discharge");
                configStr.setId("fontSizeWhiteBold");
                valBox.getChildren().add(configStr);
            }
        }
    }

    /**
     * Each change to the step's current values runs a tile update on the FX thread and blocks the
     * calling thread until it ends. A change that already arrives on the FX thread is handled
     * directly.
     */
    private void bindValueTiles() {

        changeListener = change -> {
            runAndWait(() -> {
                // Spins in 1 ms sleeps while another update holds the flag. The flag is cleared
                // right after each update.
                while (semaphore.get()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                semaphore.set(true);
                updateTilesWithLastMeasurement();
                semaphore.set(false);
            });
        };
        // The listener goes on the list of the testStep set in setMeasLabels; setEndState and
        // stopTest remove it again.
        testStep.getCurrentValues().addListener(changeListener);
    }

    /**
     * Reads only the step's last measurement, not the changed entries, so several quick changes
     * show the newest reading. With no measurement yet, nothing changes.
     */
    private void updateTilesWithLastMeasurement() {
        if (testStep.getLastMeasurement() == null) {
            return;
        }
        // The first value is always taken in its sub unit. The second is raw unless it has a sub
        // unit, in which case the sub unit value replaces it below.
        Double firstVal = testStep.getLastMeasurement().getFirstValSubUnitVal();
        Double secVal = testStep.getLastMeasurement().getSecondVal();

        Unit firstValSubUnit = testStep.getLastMeasurement().getFirstValSubUnit();
        Unit secValSubUnit = testStep.getLastMeasurement().getSecValSubUnit();

        if (!(testStep.getLastMeasurement().getFirstValSubUnit() == null))
            firstValTile.setUnit(testStep.getLastMeasurement().getFirstValSubUnit().toString());
        if (!(testStep.getLastMeasurement().getSecValSubUnit() == null)) {

            secVal = testStep.getLastMeasurement().getSecSubUnitVal();

            secValTile.setUnit(testStep.getLastMeasurement().getSecValSubUnit().toString());
        } else {
            secValTile.setUnit("");
        }

        // The format is picked from each value's size before the value is set, e.g. 0.00123 gets
        // five decimals.
        firstValTile.setCustomDecimalFormat(getDeciFormat(firstVal));
        firstValTile.setValue(firstVal);
        secValTile.setCustomDecimalFormat(getDeciFormat(secVal));
        secValTile.setValue(secVal);

        // Limits are redone when the sub unit differs from the last one used, or when the value
        // passes the maximum. A case of this is the first reading after setMeasLabels, since the
        // last unit is null then.
        if (
                (((null != firstValSubUnit) && (!firstValSubUnit.equals(firstValLastUnit))) || (firstVal > firstValTile.getMaxValue()))) {
            updateFirstLimit(firstVal, firstValSubUnit);
        }

        // Same rule for the second gauge. A missing sub unit never counts as a change; only a
        // value above the maximum does.
        if ((secVal > secValTile.getMaxValue()) || (((secValSubUnit != null)) && (!secValSubUnit.equals(secValLastUnit)))) {

            updateSecLimit(secVal, secValSubUnit);
        }
    }

    /**
     * Rescales the first gauge to the measured sub unit.
     */
    private void updateFirstLimit(double firstVal, Unit firstValUnit) {


        // There are three cases. With an upper limit and a base unit, both limits are converted to
        // the sub unit and rounded to two decimals, e.g. 0.005 V in mV gives 5.0. Failing that,
        // with a lower limit and a nonzero value, min is the converted lower limit and max is the
        // value, both rounded to whole numbers, e.g. 12.6 gives 13. Failing that, only max is set,
        // to the rounded value. A zero value leaves the bounds unchanged.
        if (testStep.getUpperLimitValue() != 0 && testStep.getVal1BaseUnit() != null) {
            System.out.println("Update Limits: 1");

            firstValTile.setMaxValue(Math.round(Amount.valueOf(testStep.getUpperLimitValue(), testStep.getVal1BaseUnit()).doubleValue(firstValUnit) * 100.0) / 100.0);
            firstValTile.setMinValue(Math.round(Amount.valueOf(testStep.getLowerLimitValue(), testStep.getVal1BaseUnit()).doubleValue(firstValUnit) * 100.0) / 100.0);
        } else if (testStep.getLowerLimitValue() != 0 && testStep.getVal1BaseUnit() != null && firstVal != 0) {
            System.out.println("Update Limits: 2, Unit " + firstValUnit.toString()+", lowLim: "+Math.round((testStep.getLowerLimitValue())));

            firstValTile.setMinValue(Math.round(Amount.valueOf(testStep.getLowerLimitValue(), testStep.getVal1BaseUnit()).doubleValue(firstValUnit)));
            firstValTile.setMaxValue(Math.round((firstVal)));
        } else if (firstVal != 0) {
            firstValTile.setMaxValue(Math.round(firstVal));
        }
        // The unit is recorded even when no bound changed, so the same unit does not trigger
        // another update until the value passes the maximum.
        firstValLastUnit = firstValUnit;
    }

    /**
     * Sets the second gauge to span half to double the value, e.g. 10 gives 5..20. The unit is
     * recorded before the zero check, so a zero reading keeps the old range but still counts as
     * seen.
     */
    private void updateSecLimit(double secVal, Unit secValUnit) {

        secValLastUnit = secValUnit;
        if (secVal == 0) {
            return;
        }
        // For negative values doubling gives the lower end, e.g. -10 gives -20..-5. So min is set
        // first here, mirroring the positive case below.
        if (secVal < 0) {
            secValTile.setMinValue(secVal * 2);
            secValTile.setMaxValue(secVal * 0.5);
            lastSecondUpperValLimit = secVal * 0.5;
            lastSecondLowerValLimit = secVal * 2;
        } else {
            // The maximum first: a minimum above the old maximum would clamp the value shown.
            secValTile.setMaxValue(secVal * 2);
            secValTile.setMinValue(secVal * 0.5);
            lastSecondUpperValLimit = secVal * 2;
            lastSecondLowerValLimit = secVal * 0.5;
        }
    }


    // Function in order to return only a DecimalFormat Instance with the maximum accuracy
    public DecimalFormat getDeciFormat(double val) {
        // Both bounds are exclusive and symmetric: 8.99 and -8.99 get five decimals, 9 gets four,
        // and anything at or beyond 99 in magnitude gets three.
        if (val < 9 && val > -9) {
            return oneBefore;
        } else if (val < 99 && val > -99) {
            return twoBefore;
        }
        return threeBefore;
    }

    /**
     * Ties the progress bar and the status label to the current step and attaches the status
     * listener, replacing any earlier bindings and listener.
     */
    private void bindTaskForProgressBar() {
        // The box starts yellow; colorStatus recolors it as statuses arrive.
        statusBox.setStyle("-fx-background-color: lightyellow");
        // Unbinding first drops any binding left from a previous step.
        testProgressBar.progressProperty().unbind();
        testProgressBar.progressProperty().bind(getTestStep().getProgressProperty());
        lblResult.textProperty().unbind();
        lblResult.textProperty().bind(getTestStep().getTestStatus());
        if (resultLblChangeListener != null) {
            lblResult.textProperty().removeListener(resultLblChangeListener);
        }
        // On each status change, the box is colored first. The step's status is then set to the
        // bundle text keyed by the new value. A value without a key throws, is only logged, and
        // stays untranslated. The discharge check runs last, on the label as it is then.
        resultLblChangeListener = (observable, oldValue, newValue) -> {
            colorStatus(lblResult);
            try {
                getTestStep().setTestStatus(translation.getString((String) newValue));

            } catch (Exception e) {
                System.out.println("Result Label - Translation not found for: " + (String) newValue);
            }
            checkAndPrepareForDischarge();
        };
        lblResult.textProperty().addListener(resultLblChangeListener);
    }


    /**
     * Colors the box: green for exactly PASSED, yellow for listed texts or texts starting with
     * Wait, Warte or Bitte, and tomato otherwise, e.g. "Bitte Wert eingeben für U" is yellow.
     * Yellow returns early. Empty or null text changes nothing.
     */
    private void colorStatus(Label lbl) {
        if ((null == lbl.getText()) || (lbl.getText().equals(""))) {
            return;
        }
        if (lbl.getText().equals("PASSED")) {
            statusBox.setStyle("-fx-background-color: lightgreen ");
        } else if (yellowStatusMessages.contains(lbl.getText()) || yellowStatusMessages.stream().anyMatch(msg -> lbl.getText().contains(msg)) || lbl.getText().startsWith("Wait") || lbl.getText().startsWith("Warte") || lbl.getText().startsWith("Bitte")) {
            statusBox.setStyle("-fx-background-color: lightyellow");
            return;
        } else {
            statusBox.setStyle("-fx-background-color: tomato");
        }
        // Only green or tomato statuses get here, and the step is closed out only when it already
        // has a final result.
        if (testStep != null && testStep.getFinalTestResult() != null) {
            setEndState();
        }

    }

    /**
     * Closes out a finished step. Plans whose name starts with Single store the result and post a
     * not-running event. Other plans trim the current values and detach the gauge listener for
     * measuring steps.
     */
    private void setEndState() {

        if (getTestStep().getTestplan().getTestplanname().startsWith("Single")) {
            try {
                // Blocks the calling thread for 100 ms before the final result is read and stored.
                Thread.sleep(100);

                DeviceTestParameterText dutID = ((DeviceTestParameterText) Iterables.tryFind(getTestStep().getTestParameters(), deviceParameter -> "DUT ID".equals(deviceParameter.getParameterName())).orNull());

                // The DUT ID parameter is copied into the result and saved only when it exists.
                // The event after it is posted either way and carries the result's pass flag.
                if (testStep != null && dutID != null) {
                    testStep.getFinalTestResult().setDutID(dutID.getTextValue());
                    ST_Caplink.getTheDAOFactory().updateResult(testStep.getFinalTestResult());
                }
                eventBus.post(new EventTestPlanRunning(false, true, testStep.getFinalTestResult().getResult()));
                btnStop.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {

                clearCurrentMeasValsExceptLast();
                // Only plain measuring steps lose the tile listener and the Stop button here; the
                // listed device step types keep both.
                if (testStep instanceof DeviceTestStep && !(testStep instanceof PrintLabelStep) && !(testStep instanceof WaitForDeviceEventStep) && !(testStep instanceof SetSorterStep) && !(testStep instanceof ResetSorterStep) && !(testStep instanceof WaitForStartSignal) && !(testStep instanceof SetDigitalOutput) && !(testStep instanceof SetRelaisMatrix)) {
                    testStep.getCurrentValues().removeListener(changeListener);
                    btnStop.setVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the Stop button.
     */
    @FXML
    public void stopTest() {
        try {
            // Any exception from stopping the step is ignored, so the cancel and end events below
            // are always posted.
            getTestStep().stopTest();
        } catch (Exception ignored) {
        }
        eventBus.post(new EventTestPlanCanceled());
        eventBus.post(new EventTestPlanEnded(false));
        // Single plans go back to the single test view and trim the values list. In other plans
        // only the Stop button is hidden.
        if (getTestStep().getTestplan().getTestplanname().startsWith("Single")) {
            SceneFactorySingleton.getInstance().showInMainView("SingleTestView");
            clearCurrentMeasValsExceptLast();
        } else {
            btnStop.setVisible(false);
        }


        // The values listener is removed for measuring step types; the step types excluded in this
        // condition keep it.
        if (testStep instanceof DeviceTestStep && !(testStep instanceof PrintLabelStep) && !(testStep instanceof WaitForDeviceEventStep) && !(testStep instanceof SetSorterStep) && !(testStep instanceof ResetSorterStep) && !(testStep instanceof WaitForStartSignal) && !(testStep instanceof SetDigitalOutput) && !(testStep instanceof VoltageCurveTest)) {

            testStep.getCurrentValues().removeListener(changeListener);
        }
        eventBus.post(new EventTestPlanRunning(false, false, false));
    }

    /**
     * Left empty; values reach this view through the step's current values list.
     */
    @Override
    public void triggerMeasurement() {

    }

    /**
     * Removes every entry before the last position, so only the newest stays. They are removed by
     * position, because equal readings compare equal and a removal by value would take the newest
     * one too. Removal is posted to the FX thread because the list feeds UI listeners.
     */
    private void clearCurrentMeasValsExceptLast() {
        // Sorter, label, device event and start signal steps keep their lists unchanged.
        if (testStep instanceof DeviceTestStep && !(testStep instanceof PrintLabelStep) && !(testStep instanceof WaitForDeviceEventStep) && !(testStep instanceof SetSorterStep) && !(testStep instanceof ResetSorterStep) && !(testStep instanceof WaitForStartSignal)) {
            ObservableList<CurrentValues> currentValues = testStep.getCurrentValues();
            Platform.runLater(() -> {
                // The size is read when the runnable runs. E.g. with 5 entries, indices 0 to 3 are
                // removed and the newest stays. The max with 0 makes an empty list remove nothing.
                currentValues.remove(0, Math.max(currentValues.size() - 1, 0));
            });
        }
    }

    /**
     * Runs the action on the FX thread and blocks until it ends. The latch is counted down in
     * finally, so a throwing action still releases the caller. An interrupt while waiting returns
     * at once, maybe before the action ran.
     */
    public static void runAndWait(Runnable action) {
        if (action == null)
            throw new NullPointerException("action");


        // If we are already on the FX thread, run the action immediately:
        if (Platform.isFxApplicationThread()) {
            // Running directly on the FX thread is required: posting and then awaiting there would
            // wait on the very thread that must run the action, and would never return.
            action.run();
            return;
        }

        // One count, released once the posted action has run.
        CountDownLatch doneLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                action.run();
            } finally {
                doneLatch.countDown();
            }
        });

        try {
            doneLatch.await();
        } catch (InterruptedException e) {
        }

    }

}
