/*
 * Builds a JavaFX form in a grid for editing the parameters of the current test step, then either
 * adds the step to a test plan or runs it at once. initializeParametersForm first prepares the
 * step, then walks its parameter list and hands each parameter to an init method chosen by its
 * type. The grid cursor fields rowNr and currentColNr are shared state: each init method places
 * its controls right of currentColNr on rowNr, and the loop moves the cursor between a left and a
 * right half after each parameter. The controls' listeners write every edit straight back into the
 * parameter objects. setConfirmButton picks whether the start button calls addToTestPlan or
 * triggerMeasurement, and both refuse to go on when checkLimits fails.
 */
package com.telratec.st_caplink.gui.single_test.step.device.parameter;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.settings.barcode.BarcodePresenter;
import com.telratec.st_caplink.gui.settings.barcode.BarcodeView;
import com.telratec.st_caplink.gui.single_test.SingleTestPresenter;
import com.telratec.st_caplink.gui.single_test.step.SingleTestStepPresenter;
import com.telratec.st_caplink.gui.single_test.step.device.ExecutedTestStepPresenter;
import com.telratec.st_caplink.gui.testplan.editor.TestPlanPresenter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBits;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.ParameterCheckListOfTestSteps;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplate;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplateVariable;
import com.telratec.st_caplink.spi.parameter.TestStepSelectedReference;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFilePath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterSaveFilePath;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.TestPlanManager;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.SetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.utils.UnitResolutions;
import com.telratec.st_caplink.testplan.teststeps.logic.ConditionalGoToStep;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToPDFStep;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.utils.FileExplorerUitls;

import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.controlsfx.control.CheckListView;

/**
 * Presenter for the parameter scene; the step being edited and whether it belongs to a plan come
 * from SingleTestStepPresenter.
 */
public class ParameterPresenter extends SingleTestStepPresenter {

    /**
     * Key under which the scene factory holds this view; also used to look up the translation
     * bundle below.
     */
    public static final String SCENE_NAME = "ParameterView";
    /**
     * View to return to when Back is pressed; the caller sets it through setNameOfPreviousView.
     */
    private String nameOfPreviousView = "";

    @FXML
    Button btnBack;
    @FXML
    Button btnStart;
    @FXML
    GridPane parameterGrid;
    @FXML
    Label lblTestStep;

    /**
     * Grid row that the next parameter is placed on; reset to 0 each time the form is rebuilt.
     */
    int rowNr = 0;
    int leftColNr = 0;
    /**
     * First column of the right half. A numeric parameter uses its label column plus three more
     * (spinner, resolution, unit), so a left item fills columns 0 to 3 and a right item fills
     * columns 5 to 8.
     */
    int rightColNr = 5;
    /**
     * Column of the next parameter's label; it is always either leftColNr or rightColNr between
     * parameters.
     */
    int currentColNr = 0;

    /**
     * Created only when the step is an EnterDUTId; addToTestPlan reads the begin and end inputs
     * back from it.
     */
    BarcodePresenter barcodePresenter;
    private TestPlan testPlan;
    /**
     * Holds the thread of the most recent measurement started by triggerMeasurement.
     */
    private Thread thread;
    /**
     * Looked up once, when the presenter is constructed, from the view registered under
     * SCENE_NAME.
     */
    ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

    @FXML
    public void initialize() {
        // Gives the back button an icon-font glyph as its graphic.
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));
    }

    /**
     * Rebuilds the whole form from scratch for getTestStep(), so it can be called again after the
     * step changes without leaving old controls behind.
     */
    public void initializeParametersForm() {
        String testStepName = getTestStep().toString();
        try {
            // The step's toString value is used as a bundle key; a missing key makes getString
            // throw, and the untranslated name stays on the label.
            testStepName = translation.getString(testStepName);
        } catch (Exception ignored) {
        }
        lblTestStep.setText(testStepName);

        // A step edited on its own gets a new plan, registered with the TestPlanManager, when it
        // has none yet, so parameters that read the step's plan have one.
        if (!isPartOfPlan()) {
            if (getTestStep().getTestplan() == null) {
                TestPlan newTestPlan = new TestPlan("SingleStep - " + getTestStep().toString());
                TestPlanManager.getInstance().addTestPlan(newTestPlan);
                newTestPlan.add(getTestStep());
            }

            // Finds the first parameter named "Testname", or null when there is none; the cast
            // assumes such a parameter is a text parameter.
            DeviceTestParameterText dutID = (DeviceTestParameterText) Iterables.tryFind(getTestStep().getTestParameters(), par -> "Testname".equals(par.getParameterName())).orNull();
            // Relay matrix steps lose this parameter; for other steps it is relabelled so the
            // single-step form asks for a DUT ID.
            if (getTestStep() instanceof SetRelaisMatrix || dutID == null) {
                getTestStep().getTestParameters().remove(dutID);
            } else {
                dutID.setParameterName("DUT ID");
            }
        }

        // The four step types checked below refresh their references to other steps from the
        // single-test view's plan before their parameters are drawn, so the choices shown match
        // that plan.
        SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
        if (getTestStep() instanceof SetSorterStep) {
            SetSorterStep setSorterStep = (SetSorterStep) getTestStep();
            setSorterStep.updateSorterSteps(singleTestPresenter.getTestPlan());
        }
        if (getTestStep() instanceof ExportToTableFileStep) {
            ExportToTableFileStep exportToTableFileStep = (ExportToTableFileStep) getTestStep();
            exportToTableFileStep.updateTextFieldSteps(singleTestPresenter.getTestPlan());
        }
        if (getTestStep() instanceof ExportToPDFStep) {
            ExportToPDFStep exportToPDFStep = (ExportToPDFStep) getTestStep();
            exportToPDFStep.updateTextFieldSteps(singleTestPresenter.getTestPlan());
        }
        if (getTestStep() instanceof ConditionalGoToStep) {
            ConditionalGoToStep conditionalGoToStep = (ConditionalGoToStep) getTestStep();
            conditionalGoToStep.updateTestStepParameters(singleTestPresenter.getTestPlan());
        }

        // Clearing the children and resetting the cursor keeps a rebuild from stacking new
        // controls over old ones at stale positions.
        parameterGrid.setGridLinesVisible(true);
        parameterGrid.getChildren().clear();
        currentColNr = 0;
        rowNr = 0;
        // The parameter list is read raw and cast per element in the loop below.
        List testParameters = getTestStep().getTestParameters();
        parameterGrid.setVgap(20);
        parameterGrid.setHgap(10);

        for (DeviceTestParameter parameter : (Iterable<DeviceTestParameter>) testParameters) {
            // Ordinary parameters take half a row each; bit sets and channel selections take a
            // whole row and are handled in the two branches further down.
            if (!(parameter instanceof DeviceTestParameterBits) && !(parameter instanceof DeviceTestParameterChannelSelect)) {

                String parameterName = parameter.getParameterName();
                Label lblName = new Label(parameterName);
                lblName.setTooltip(new Tooltip(parameterName));
                try {
                    // The label first shows the raw name. A daemon thread queues the translation
                    // onto the FX thread, and on a missing key the raw name stays and a notice is
                    // printed.
                    Thread translateThread = new Thread(() -> {
                        Platform.runLater(() -> {
                            try {
                                lblName.setText(translation.getString(parameterName));
                                if (lblName.getTooltip() != null)
                                    lblName.getTooltip().setText(translation.getString(parameterName));
                            } catch (Exception ex) {
                                System.out.println("No translation for " + parameterName);
                            }
                        });
                    });
                    translateThread.setDaemon(true);
                    translateThread.start();

                } catch (Exception ignored){}
                lblName.setId("fontSizeWhite");
                parameterGrid.add(lblName, currentColNr, rowNr);

                // Type dispatch. The path types are tested before the plain text type so they get
                // the editor with a chooser button; a parameter matching no branch gets only its
                // label.
                if (parameter instanceof DeviceTestParameterNumeric) {
                    initDeviceParameterNumeric(lblName, parameter);
                } else if (parameter instanceof DeviceTestParameterList) {
                    initDeviceParameterList(lblName, parameter);
                } else if (parameter instanceof DeviceTestParameterBool) {
                    initDeviceParamterBool(lblName, parameter);
                } else if (parameter instanceof DeviceTestParameterOpenFilePath || parameter instanceof DeviceTestParameterSaveFilePath || parameter instanceof DeviceTestParameterOpenFolderPath) {
                    initDeviceParameterPath(lblName, parameter);
                } else if (parameter instanceof DeviceTestParameterText) {
                    initDeviceParameterText(lblName, parameter);
                } else if (parameter instanceof ParameterCheckListOfTestSteps) {
                    initParameterCheckListOfTestSteps(lblName, parameter);
                } else if (parameter instanceof ParameterLabelTemplate) {
                    initParameterLabelTemplate(lblName, parameter);
                }
            } else if (parameter instanceof DeviceTestParameterBits) {
                // A bit set always starts on a fresh row at the left edge, so a half-filled row is
                // left as it is.
                rowNr++;
                currentColNr = leftColNr;

                Label lblName = new Label(parameter.getParameterName());
                try {
                    Thread translateThread = new Thread(() -> {
                        Platform.runLater(() -> {
                            try {
                                lblName.setText(translation.getString(parameter.getParameterName()));
                            } catch (Exception ex) {
                                System.out.println("No translation for " + parameter.getParameterName());
                            }
                        });
                    });
                    translateThread.setDaemon(true);
                    translateThread.start();

                } catch (Exception ignored){}
                lblName.setId("fontSizeWhite");
                parameterGrid.add(lblName, currentColNr, rowNr);

                initDeviceParameterBits(lblName, parameter);
                // Putting the cursor on the right makes the toggle below move to the left column
                // of the next row, so the bit set keeps the whole row. Example: starting on row 2,
                // the bits go on row 3 and the next parameter on row 4, column 0.
                currentColNr = rightColNr;
            } else if (parameter instanceof DeviceTestParameterChannelSelect) {
                // Same whole-row layout as the bit set branch above.
                rowNr++;
                currentColNr = leftColNr;

                Label lblName = new Label(parameter.getParameterName());
                try {
                    Thread translateThread = new Thread(() -> {
                        Platform.runLater(() -> {
                            try {
                                lblName.setText(translation.getString(parameter.getParameterName()));
                            } catch (Exception ex) {
                                System.out.println("No translation for " + parameter.getParameterName());
                            }
                        });
                    });
                    translateThread.setDaemon(true);
                    translateThread.start();

                } catch (Exception ignored){}
                lblName.setId("fontSizeWhite");
                parameterGrid.add(lblName, currentColNr, rowNr);

                initDeviceParameterChannelSelect(lblName, parameter);
                // Moves the cursor right so the toggle below starts the next row, as for the bit
                // set.
                currentColNr = rightColNr;
            }

            // After a left item the next goes right on the same row; after a right item the next
            // goes left on the next row. Three plain parameters land at (row 0, col 0), (row 0,
            // col 5), (row 1, col 0).
            if (currentColNr == leftColNr) {
                currentColNr = rightColNr;
            } else {
                currentColNr = leftColNr;
                rowNr++;
            }
        }

        // The barcode input area is placed at the cursor left by the loop and spans 8 columns; it
        // starts with the begin and end inputs stored in the step.
        if (getTestStep() instanceof EnterDUTId) {
            EnterDUTId enterDUTId = (EnterDUTId) getTestStep();
            BarcodeView barcodeView = new BarcodeView();
            barcodePresenter = (BarcodePresenter) barcodeView.getPresenter();
            barcodePresenter.setBeginInput(enterDUTId.getInputBeginning());
            barcodePresenter.setEndInput(enterDUTId.getInputEnding());

            parameterGrid.add(barcodePresenter.getContent(), currentColNr, rowNr, 8, 1);
        }
    }

    /**
     * Places a LimitSpinner one column right of the label. If the parameter has a unit, a
     * resolution chooser goes two columns right, and either a unit chooser or a plain unit label
     * goes three columns right.
     */
    private void initDeviceParameterNumeric(Label parameterLabel, DeviceTestParameter parameter) {
        DeviceTestParameterNumeric deviceParameterNumeric = (DeviceTestParameterNumeric) parameter;

        /* Create LimitSpinner with valueFactory */
        LimitSpinner spParameter = new LimitSpinner(deviceParameterNumeric);
        spParameter.setTooltip(new Tooltip(parameterLabel.getText()));
        // Binding to the label text lets the tooltip follow the label once its translation
        // arrives.
        spParameter.getTooltip().textProperty().bind(parameterLabel.textProperty());
        parameterGrid.add(spParameter, currentColNr + 1, rowNr);

        // Without a parameter unit only the spinner is shown.
        if (deviceParameterNumeric.getParameterUnit() != null) {
            /* Create Dropdown for UnitResolution */
            ChoiceBox<String> chUnitRes = new ChoiceBox<>();
            HBox.setHgrow(chUnitRes, Priority.ALWAYS);
            refreshResolutions(chUnitRes, deviceParameterNumeric);
            // When a set unit exists, the chosen resolution string is applied to it to get the
            // sub-unit; otherwise the parameter unit is used. The value factory is then rebuilt so
            // the spinner works in the new unit.
            chUnitRes.setOnAction(event -> {
                if (deviceParameterNumeric.getSetUnit() != null) {
                    deviceParameterNumeric.setSetUnit(UnitResolutions.getInstance().toSubUnitByStr(chUnitRes.getValue(), deviceParameterNumeric.getSetUnit()));
                } else {
                    deviceParameterNumeric.setSetUnit(deviceParameterNumeric.getParameterUnit());
                }
                spParameter.setValueFactory(spParameter.initDevParamValFac(deviceParameterNumeric));
            });
            // Preselects the resolution entry that matches the parameter's current set unit.
            chUnitRes.getSelectionModel().select(UnitResolutions.getInstance().getResStrFromSubUnitStr(deviceParameterNumeric.getSetUnit()));
            chUnitRes.getStyleClass().add("fontSizeBlack");
            chUnitRes.setMinWidth(80);
            parameterGrid.add(chUnitRes, currentColNr + 2, rowNr);

            /* Add choicebox if further switchable units are possible */
            if (deviceParameterNumeric.getSecondUnit() != null) {
                ChoiceBox<Unit> chSwitchUnit = new ChoiceBox<>();
                chSwitchUnit.getItems().addAll(deviceParameterNumeric.getParameterUnit(), deviceParameterNumeric.getSecondUnit());
                // Switching between the two units keeps the chosen resolution and applies it to
                // the newly chosen unit. The resolution list is then refilled, because its entries
                // depend on the set unit.
                chSwitchUnit.setOnAction(event -> {
                    if (chSwitchUnit.getValue().equals(deviceParameterNumeric.getParameterUnit())) {
                        deviceParameterNumeric.setSetUnit(UnitResolutions.getInstance().toSubUnitByStr(chUnitRes.getValue(), deviceParameterNumeric.getParameterUnit()));
                        spParameter.setValueFactory(spParameter.initDevParamValFac(deviceParameterNumeric));
                    } else if (chSwitchUnit.getValue().equals(deviceParameterNumeric.getSecondUnit())) {
                        deviceParameterNumeric.setSetUnit(UnitResolutions.getInstance().toSubUnitByStr(chUnitRes.getValue(), deviceParameterNumeric.getSecondUnit()));
                        spParameter.setValueFactory(spParameter.initDevParamValFac(deviceParameterNumeric));
                    }
                    refreshResolutions(chUnitRes, deviceParameterNumeric);
                });
                // Preselects the standard unit of the set unit, so a prefixed set unit selects its
                // base unit entry; the set unit must not be null here.
                chSwitchUnit.getSelectionModel().select(deviceParameterNumeric.getSetUnit().getStandardUnit());
                chSwitchUnit.getStyleClass().add("fontSizeBlack");
                chSwitchUnit.setMinWidth(80);
                parameterGrid.add(chSwitchUnit, currentColNr + 3, rowNr);
            } else {
                /* Only print the unit label if there is no switchable unit choicebox */
                Label lblUnit = new Label(deviceParameterNumeric.getParameterUnit().toString());
                lblUnit.setId("fontSizeWhite");
                parameterGrid.add(lblUnit, currentColNr + 3, rowNr);
            }
        }
    }

    /**
     * Refills the resolution chooser with the resolutions UnitResolutions finds within the
     * parameter's base-unit limits for the set unit's standard unit. A set unit equal to volt
     * leaves the list empty. The set unit must not be null, since equals is called on it.
     */
    private void refreshResolutions(ChoiceBox<String> chUnitRes, DeviceTestParameterNumeric deviceParameterNumeric) {
        System.out.println("Refresh Resolutions");
        chUnitRes.getItems().clear();
        if (!deviceParameterNumeric.getSetUnit().equals(SI.VOLT))
            chUnitRes.getItems().addAll(UnitResolutions.getInstance().getResWithinRange(deviceParameterNumeric.getParamterLowerLimitBase(), deviceParameterNumeric.getParamterUpperLimitBase(), deviceParameterNumeric.getSetUnit().getStandardUnit()));
        chUnitRes.getSelectionModel().select(""); //clear selection
    }

    /**
     * Single-line text editor spanning two columns right of the label.
     */
    private void initDeviceParameterText(Label parameterLabel, DeviceTestParameter parameter) {
        DeviceTestParameterText deviceTestParameterText = (DeviceTestParameterText) parameter;
        TextField textField = new TextField();
        textField.setTooltip(new Tooltip(parameterLabel.getText()));
        textField.getTooltip().textProperty().bind(parameterLabel.textProperty());
        textField.setMinWidth(100);
        textField.setText(deviceTestParameterText.getTextValue());
        // Every keystroke is written to the parameter, so no separate save step is needed.
        textField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> deviceTestParameterText.setTextValue(textField.getText()));
        textField.getStyleClass().add("fontSizeBlack");
        HBox.setHgrow(textField, Priority.ALWAYS);
        parameterGrid.add(textField, currentColNr + 1, rowNr, 2, 1);
    }

    /**
     * Check list spanning three rows, one column right of the label. rowNr is advanced by two so
     * the loop's toggle lands after the list: from the left half on row r, the next parameter goes
     * right on row r+2; from the right half, to the left of row r+3.
     */
    private void initParameterCheckListOfTestSteps(Label parameterLabel, DeviceTestParameter parameter) {
        ParameterCheckListOfTestSteps devParameterCheckListOfTestSteps = (ParameterCheckListOfTestSteps) parameter;
        CheckListView<TestStepSelectedReference> checkListView = new CheckListView();
        checkListView.setTooltip(new Tooltip(parameterLabel.getText()));
        // Items are loaded only when the step has a plan; otherwise the list stays empty.
        if (getTestStep().getTestplan() != null) {
            devParameterCheckListOfTestSteps.initTestSteps(getTestStep().getTestplan());
            checkListView.setItems(FXCollections.observableArrayList(devParameterCheckListOfTestSteps.getTestSteps()));
            // The stored selection is shown before the listener below is added.
            for (TestStepSelectedReference reference : devParameterCheckListOfTestSteps.getTestSteps()) {
                if (reference.isSelected()) {
                    checkListView.getCheckModel().check(reference);
                }
            }
        }
        checkListView.setMinWidth(100);
        // On any change to the checked items, the selected flag of every reference is recomputed
        // from the full checked list, not only from the items in the change.
        checkListView.getCheckModel().getCheckedItems().addListener((ListChangeListener.Change<? extends TestStepSelectedReference> c) -> {
            System.out.println(checkListView.getCheckModel().getCheckedItems());
            // Each reference keeps whether it is checked, and the parameter is stored with the step.
            for (TestStepSelectedReference reference : devParameterCheckListOfTestSteps.getTestSteps()) {
                reference.setSelected(checkListView.getCheckModel().getCheckedItems().contains(reference));
            }
        });
        checkListView.getStyleClass().add("fontSizeBlack");
        HBox.setHgrow(checkListView, Priority.ALWAYS);
        parameterGrid.add(checkListView, currentColNr + 1, rowNr, 2, 3);
        rowNr+=2;
    }


    /**
     * Always starts a fresh row on the left: a text area for the template, and in the right half a
     * check list of variables, both spanning three rows. Entering at row r, the controls fill rows
     * r+1 to r+3 and the next parameter goes to row r+4 on the left.
     */
    private void initParameterLabelTemplate(Label parameterLabel, DeviceTestParameter parameter) {
        currentColNr = leftColNr;
        rowNr++;
        Label lbl = new Label("Template");
        lbl.setId("fontSizeWhite");
        parameterGrid.add(lbl,currentColNr, rowNr);

        ParameterLabelTemplate parameterLabelTemplate = (ParameterLabelTemplate) parameter;
        TextArea textArea = new TextArea(parameterLabelTemplate.getTemplate());
        // The template text is written back on every edit.
        textArea.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> parameterLabelTemplate.setTemplate(newValue));
        textArea.setMinWidth(100);
        textArea.getStyleClass().add("fontSizeBlack");
        HBox.setHgrow(textArea, Priority.ALWAYS);
        parameterGrid.add(textArea, currentColNr + 1, rowNr, 2, 3);

        currentColNr = rightColNr;
        lbl = new Label("Variables (TextFields)");
        lbl.setId("fontSizeWhite");
        parameterGrid.add(lbl,currentColNr, rowNr);

        CheckListView<ParameterLabelTemplateVariable> checkListView = new CheckListView();
        // Variables come from this presenter's own plan set through setTestPlan, not from the
        // step's plan; with none set the list stays empty.
        if (getTestPlan() != null) {
            parameterLabelTemplate.initTestSteps(getTestPlan());
            checkListView.setItems(FXCollections.observableArrayList(parameterLabelTemplate.getTemplateVariables()));
            for(ParameterLabelTemplateVariable var : parameterLabelTemplate.getTemplateVariables() ){
                if (var.isSelected()){
                    checkListView.getCheckModel().check(var);
                }
            }
        }
        checkListView.setMinWidth(100);
        // As with the test-step check list, each variable's selected flag is recomputed from the
        // whole checked list on every change.
        checkListView.getCheckModel().getCheckedItems().addListener((ListChangeListener.Change<? extends ParameterLabelTemplateVariable> c) -> {
            for(ParameterLabelTemplateVariable var : parameterLabelTemplate.getTemplateVariables()){
                var.setSelected(checkListView.getCheckModel().getCheckedItems().contains(var));
            }
        });
        checkListView.getStyleClass().add("fontSizeBlack");
        HBox.setHgrow(checkListView, Priority.ALWAYS);
        parameterGrid.add(checkListView, currentColNr + 1, rowNr, 2, 3);
        rowNr+=2;
    }

        /**
         * Path editor: a text field and a chooser button in one box spanning two columns. The
         * chooser's result is written into the text field, whose listener then stores it in the
         * parameter.
         */
        private void initDeviceParameterPath(Label parameterLabel, DeviceTestParameter parameter) {
        DeviceTestParameterText deviceTestParameterText = (DeviceTestParameterText) parameter;

        HBox container = new HBox();
        container.setSpacing(10);

        TextField textField = new TextField();
        textField.setTooltip(new Tooltip(parameterLabel.getText()));
        textField.getTooltip().textProperty().bind(parameterLabel.textProperty());
        textField.setMinWidth(100);
        textField.setText(deviceTestParameterText.getTextValue());
        textField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> deviceTestParameterText.setTextValue(textField.getText()));
        textField.getStyleClass().add("fontSizeBlack");

        Button btnChoosePath = new Button();
        // Gives the chooser button an icon-font glyph as its graphic.
        btnChoosePath.setGraphic(new MDL2IconFont("\uEC50"));
        btnChoosePath.setMaxHeight(25);
        if (parameter instanceof DeviceTestParameterOpenFilePath) {
            DeviceTestParameterOpenFilePath deviceTestParameterOpenFilePath = (DeviceTestParameterOpenFilePath) parameter;
            // Open-file and save-file parameters share the file chooser call and differ only in
            // the final flag, false for open and true for save; both pass the parameter's file
            // type.
            btnChoosePath.setOnAction(event -> textField.setText(FileExplorerUitls.openFileChooser((Stage) btnChoosePath.getScene().getWindow(), textField.getText(), deviceTestParameterOpenFilePath.getFileType(), false)));
        } else if (parameter instanceof DeviceTestParameterSaveFilePath) {
            DeviceTestParameterSaveFilePath deviceTestParameterSaveFilePath = (DeviceTestParameterSaveFilePath) parameter;
            btnChoosePath.setOnAction(event -> textField.setText(FileExplorerUitls.openFileChooser((Stage) btnChoosePath.getScene().getWindow(), textField.getText(), deviceTestParameterSaveFilePath.getFileType(), true)));
        } else if (parameter instanceof DeviceTestParameterOpenFolderPath) {
            // Folder parameters use the folder chooser, which starts from the current text.
            btnChoosePath.setOnAction(event -> textField.setText(FileExplorerUitls.openFolderChooser((Stage) btnChoosePath.getScene().getWindow(), textField.getText())));
        }

        container.getChildren().add(textField);
        container.getChildren().add(btnChoosePath);
        HBox.setHgrow(textField, Priority.ALWAYS);
        HBox.setHgrow(container, Priority.ALWAYS);
        parameterGrid.add(container, currentColNr + 1, rowNr, 2, 1);
    }

    /**
     * Drop-down of the parameter's allowed values; a choice is stored through setChosenVal and the
     * stored value is preselected.
     */
    private void initDeviceParameterList(Label parameterLabel, DeviceTestParameter parameter) {
        DeviceTestParameterList deviceParameterList = (DeviceTestParameterList) parameter;
        ChoiceBox<String> cmbParameterList = new ChoiceBox();
        cmbParameterList.setTooltip(new Tooltip(parameterLabel.getText()));
        cmbParameterList.getTooltip().textProperty().bind(parameterLabel.textProperty());
        cmbParameterList.setMinWidth(100);
        cmbParameterList.getItems().addAll(deviceParameterList.getChooseableVals());
        cmbParameterList.setOnAction(event -> ((DeviceTestParameterList) parameter).setChosenVal(cmbParameterList.getValue()));
        cmbParameterList.setValue(deviceParameterList.getChosenVal());
        cmbParameterList.getStyleClass().add("fontSizeBlack");
        HBox.setHgrow(cmbParameterList, Priority.ALWAYS);
        parameterGrid.add(cmbParameterList, currentColNr + 1, rowNr, 2, 1);
    }

    /**
     * One check box per character of the bit string, labelled with its index and checked where the
     * character is '1'. Any click rebuilds the whole string from all boxes. Example: "0101" checks
     * boxes 1 and 3, and unchecking box 3 stores "0100".
     */
    private void initDeviceParameterBits(Label parameterLabel, DeviceTestParameter parameter) {
        DeviceTestParameterBits deviceTestParameterBits = (DeviceTestParameterBits) parameter;
        HBox relaisBox = new HBox();
        relaisBox.setSpacing(15);
        for (int i = 0; i < deviceTestParameterBits.getBits().length(); i++) {
            CheckBox chbRelais = new CheckBox(String.valueOf(i));
            chbRelais.setTooltip(new Tooltip(parameterLabel.getText()));
            chbRelais.setId("fontSizeWhite");
            chbRelais.setSelected(deviceTestParameterBits.getBits().charAt(i) == '1');
            chbRelais.setOnAction(event -> deviceTestParameterBits.setBitSet(updateBitString(relaisBox)));
            relaisBox.getChildren().add(chbRelais);
        }
        parameterGrid.add(relaisBox, currentColNr + 1, rowNr, 8, 1);
    }

    /**
     * One choice box per character of the channel string, preset to that character. The offered
     * symbols depend on whether the owning device step's device name contains a particular
     * substring, and any change rebuilds the whole string from all boxes.
     */
    private void initDeviceParameterChannelSelect(Label parameterLabel, DeviceTestParameter parameter) {
        DeviceTestParameterChannelSelect deviceTestParameterChannelSelect = (DeviceTestParameterChannelSelect) parameter;
        HBox chanBox = new HBox();
        chanBox.setSpacing(14);
        for (int i = 0; i < deviceTestParameterChannelSelect.getChannelStr().length(); i++) {
            ChoiceBox chbChannels = new ChoiceBox();
            chbChannels.setTooltip(new Tooltip(parameterLabel.getText()));
            // The parameter's step is cast to DeviceTestStep to read the device name from its
            // plugin provider.
            if (((DeviceTestStep) parameter.getTestStep()).getPluginProvider().getDeviceName().contains("Telratec")) {
                chbChannels.getItems().addAll("X", "■");
            } else {
                chbChannels.getItems().addAll("X", "☐", "■");
            }
            chbChannels.setId("fontSizeWhite");
            chbChannels.setValue(deviceTestParameterChannelSelect.getChannelStr().substring(i, i + 1));
            chbChannels.setOnAction(e -> deviceTestParameterChannelSelect.setChannelStr(updateChannelString(chanBox)));
            chbChannels.setMinWidth((92));
            chbChannels.getStyleClass().add("fontSizeBlack");
            HBox.setHgrow(chanBox, Priority.ALWAYS);
            chanBox.getChildren().add(chbChannels);
        }
        parameterGrid.add(chanBox, currentColNr + 1, rowNr, 7, 1);
    }

    /**
     * Concatenates "1" or "0" for each check box in the order they were added, so character i
     * matches box i. Every child of the box must be a CheckBox.
     */
    private String updateBitString(HBox relaisBox) {
        String tmpBitStr = "";
        for (Node node : relaisBox.getChildren()) {

            CheckBox chb = (CheckBox) node;
            if (chb.isSelected()) {
                tmpBitStr += "1";
            } else {
                tmpBitStr += "0";
            }
        }
        return tmpBitStr;
    }

    /**
     * Concatenates each choice box's current value in order, one character per box, so the string
     * keeps the position of each channel.
     */
    private String updateChannelString(HBox channelBox) {
        String tmpChanStr = "";
        for (Node node : channelBox.getChildren()) {
            ChoiceBox chb = (ChoiceBox) node;
            tmpChanStr += String.valueOf(chb.getValue());
        }
        return tmpChanStr;
    }

    /**
     * Check box bound to a boolean parameter; clicks store the selected state in the parameter.
     */
    private void initDeviceParamterBool(Label parameterLabel, DeviceTestParameter parameter) {
        DeviceTestParameterBool deviceParameterBool = (DeviceTestParameterBool) parameter;
        CheckBox chbParameterBool = new CheckBox();
        chbParameterBool.setTooltip(new Tooltip(parameterLabel.getText()));
        chbParameterBool.getTooltip().textProperty().bind(parameterLabel.textProperty());
        chbParameterBool.setOnAction(event -> ((DeviceTestParameterBool) parameter).setVal(chbParameterBool.isSelected()));
        chbParameterBool.setSelected(deviceParameterBool.isVal());
        chbParameterBool.getStyleClass().add("fontSizeBlack");
        HBox.setHgrow(chbParameterBool, Priority.ALWAYS);
        parameterGrid.add(chbParameterBool, currentColNr + 1, rowNr);
    }

    /**
     * True makes the start button add the step to, or update it in, the plan; false makes it run
     * the step at once. Each case also gets its own icon glyph.
     */
    public void setConfirmButton(boolean isStepPartOfTestPlan) {
        if (isStepPartOfTestPlan) {
            btnStart.setGraphic(new MDL2IconFont("\uE710"));
            btnStart.setOnAction(event -> addToTestPlan());
        } else {
            btnStart.setGraphic(new MDL2IconFont("\uEDB5"));
            btnStart.setOnAction(event -> triggerMeasurement());

        }
    }

    /**
     * Returns to the view stored in nameOfPreviousView.
     */
    public void btnBackClicked() {
        SceneFactorySingleton.getInstance().showInMainView(getNameOfPreviousView());
    }

    /**
     * Only device steps are checked, and only when both limits are non-zero. Example: lower 5 and
     * upper 3 is rejected with an error notification, while lower 0 and upper -1 passes because
     * the lower limit is zero.
     */
    private boolean checkLimits(){
        if (getTestStep() instanceof DeviceTestStep) {
            DeviceTestStep deviceTestStep = (DeviceTestStep) getTestStep();
            if(deviceTestStep.getUpperLimitValue() != 0.0 && deviceTestStep.getLowerLimitValue() != 0.0 && deviceTestStep.getUpperLimitValue() < deviceTestStep.getLowerLimitValue()){
                SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
                // The message joins the texts of two bundle keys with a hyphen.
                sceneFactorySingleton.showErrorNotification(translation.getString("limitError")+"-"+translation.getString("limitErrorDesc"),false);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the barcode inputs into an EnterDUTId step, which needs barcodePresenter to exist, so
     * initializeParametersForm must have run first.
     */
    void addToTestPlan() {
        if(!checkLimits()){
            return;
        }
        if (getTestStep() instanceof EnterDUTId) {
            EnterDUTId enterDUTId = (EnterDUTId) getTestStep();
            enterDUTId.setInputBeginning(barcodePresenter.getBeginInput());
            enterDUTId.setInputEnding(barcodePresenter.getEndInput());
        }
        SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
        // A step not yet in the single-test plan is appended; a step already there is an edit, so
        // the step and each of its parameters are written through the DAO factory.
        if (!singleTestPresenter.getTestPlan().contains(getTestStep())) {
            singleTestPresenter.getTestPlan().add(getTestStep());
        } else {
            ST_Caplink.getTheDAOFactory().updateTestStep(getTestStep());
            for (DeviceTestParameter par : getTestStep().getTestParameters()) {
                ST_Caplink.getTheDAOFactory().updateDeviceTestParameter(par);
            }
        }

        // The plan is reselected before the step so the plan editor shows the edited step when its
        // view appears.
        TestPlanPresenter testPlanPresenter = (TestPlanPresenter) SceneFactorySingleton.getInstance().getPresenterForView("TestPlanView");
        testPlanPresenter.triggerReselectTestPlan(singleTestPresenter.getTestPlan());
        testPlanPresenter.triggerReselectTestStep(getTestStep());
        SceneFactorySingleton.getInstance().showInMainView("TestPlanView");
    }

    @Override
    public void triggerMeasurement() {
        if(!checkLimits()){
            return;
        }
        ExecutedTestStepPresenter executedTestStepPresenter = (ExecutedTestStepPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ExecutedTestStepView");
        executedTestStepPresenter.setTestStep(getTestStep());
        executedTestStepPresenter.init();
        SceneFactorySingleton.getInstance().showInMainView("ExecutedTestStepView");
        thread = new Thread(() -> getTestStep().startTest());
        thread.start();
    }

    //<editor-fold desc="Getter Setter">

    public String getNameOfPreviousView() {
        return nameOfPreviousView;
    }

    public void setNameOfPreviousView(String nameOfPreviousView) {
        this.nameOfPreviousView = nameOfPreviousView;
    }

    public TestPlan getTestPlan() {
        return testPlan;
    }

    /**
     * Must be set before initializeParametersForm for a label-template parameter to list its
     * variables.
     */
    public void setTestPlan(TestPlan testPlan) {
        this.testPlan = testPlan;
    }
    //</editor-fold>
}
