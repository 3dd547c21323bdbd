/*
 * Fills a titled pane with a read-only grid of one test step's parameters and, on request, its
 * final result and measured range. Parameters sit two per row. The left pair starts at column 0
 * and the right at column 4, each written as name, value and optional unit in three columns, with
 * a vertical separator in column 3. The cursor fields rowNr and currentColNr are reset by
 * setTestStep and carried on by addResults, so results continue the same two-column flow after the
 * last parameter. Names are first shown as given and later swapped for translations looked up in
 * the ParameterView resource bundle on the JavaFX thread.
 */
package com.telratec.st_caplink.gui.testplan.editor;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.utils.UnitUtils;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;

import java.text.DecimalFormat;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.jscience.physics.amount.Amount;

public class TestStepPresenter implements Presenter {
	
	public static final String SCENE_NAME = "TestStepView";
	
	private TestStep testStep;

	@FXML GridPane parameterGrid;

	@FXML TitledPane titledPane;


	/**
	 * These fields form the layout cursor. leftColNr and rightColNr are the fixed start columns of
	 * the two halves, and currentColNr and rowNr mark where the next name label goes.
	 */
	int rowNr = 0, leftColNr = 0, rightColNr = 4, currentColNr = 0;
	/**
	 * Scientific form with up to five mantissa decimals, e.g. 0.00234 becomes "2.34E-3"; this text
	 * is handed to UnitUtils to pick a sub-unit for measured values.
	 */
	DecimalFormat scientific = new DecimalFormat("0.#####E0" );
	
	/**
	 * Plain form with at most five decimals, e.g. 1.23456789 shows as "1.23457".
	 */
	private final DecimalFormat df = new DecimalFormat("#.#####");
	
	/**
	 * The bundle is fetched from the ParameterView view when the presenter is created, so both
	 * translate with the same keys.
	 */
	ResourceBundle translation = SceneFactorySingleton.getInstance().getView("ParameterView").getResourceBundle();

	
	/**
	 * Called after FXML injection; all layout work waits for setTestStep.
	 */
	@FXML
	public void initialize() {
		
	}
	
	public TitledPane getTitledPane() {
		return titledPane;
	}

	public TestStep getTestStep() {
		return testStep;
	}
	
	/**
	 * Rebuilds the grid for the given step, so the FXML fields must already be injected. Because
	 * it changes live controls, it belongs on the JavaFX thread. When withResults is set, result
	 * rows follow the parameters unless the step is one of the types excluded at the results
	 * check.
	 */
	public void setTestStep(TestStep testStep, boolean withResults) {
		parameterGrid.setGridLinesVisible(true);

		this.testStep = testStep;
		// Set name:
		
		String testStepName = testStep.toString();
		// The raw name appears at once. The thread below only queues the translated text on the
		// JavaFX thread, and a missing key leaves the raw name in place.
		titledPane.setText(testStepName);
		try {
            Thread translateThread = new Thread(() -> Platform.runLater(() -> {
                try {
                    titledPane.setText(translation.getString(testStepName));
                } catch(Exception ignored) {

                }
            }));
			translateThread.setDaemon(true);
			translateThread.start();
		} catch(Exception ignored) {
			
		}
		// Clearing the children and resetting the cursor lets one presenter be refilled with
		// another step.
		parameterGrid.getChildren().clear();
		currentColNr = 0;
		rowNr = 0;
		// Iterate through and add parameters:
		
		List<DeviceTestParameter> testParameters = testStep.getTestParameters();
		parameterGrid.setVgap(20);
		parameterGrid.setHgap(10);
		for (DeviceTestParameter parameter : testParameters) {
			String parameterName = parameter.getParameterName();
			// Each parameter name is shown raw first and translated later in the same way as the
			// title.
			Label lblName = new Label(parameterName);
			lblName.setTooltip(new Tooltip(parameterName));
			try {
				Thread translateThread = new Thread(() -> Platform.runLater(() -> {
					try {
						String translatedName = translation.getString(parameterName);
						lblName.setText(translatedName);
						lblName.setTooltip(new Tooltip(translatedName));
					} catch(Exception ignored) {
						
					}
				}));
				translateThread.setDaemon(true);
				translateThread.start();
			} catch (Exception ignored) {
				
			}
			lblName.getStyleClass().add("fontSizeBlack");
			parameterGrid.add(lblName, currentColNr, rowNr);
			if (parameter instanceof DeviceTestParameterNumeric) {
				DeviceTestParameterNumeric deviceParameterNumeric = (DeviceTestParameterNumeric) parameter;
				Label lblParameter = new Label();
				try {
					// The set value in resolution form is shown with at most five decimals; a
					// failure leaves the value label empty and prints the step.
					String paramText = df.format(deviceParameterNumeric.getSetValResolution());
					lblParameter.setText(paramText);
					// Value and unit tooltips copy the name label's text at this point. When this
					// runs on the JavaFX thread, that is still the untranslated name, since the
					// queued translation runs later.
					lblParameter.setTooltip(new Tooltip(lblName.getText()));
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println(testStep);
				}
				lblParameter.getStyleClass().add("fontSizeBlack");
				parameterGrid.add(lblParameter, currentColNr + 1, rowNr);
				try {
					// The unit column is filled only when a set unit exists; otherwise the third
					// column of the pair stays empty.
					if (deviceParameterNumeric.getSetUnit() != null) {
						String unitText = deviceParameterNumeric.getSetUnit().toString();
						Label lblUnit = new Label(unitText);
						lblUnit.setTooltip(new Tooltip(lblName.getText()));
						lblUnit.getStyleClass().add("fontSizeBlack");
						parameterGrid.add(lblUnit, currentColNr + 2, rowNr);
					}
				} catch (Exception ignored) {
				}
			} else if (parameter instanceof DeviceTestParameterList) {//This is the case, where we choose from a list.
				DeviceTestParameterList deviceParameterList = (DeviceTestParameterList) parameter;
				Label lblChosenVal = new Label();
				lblChosenVal.setMinWidth(100);
				String chosenValText = deviceParameterList.getChosenVal();
				lblChosenVal.setText(chosenValText);
				lblChosenVal.setTooltip(new Tooltip(lblName.getText()));
				lblChosenVal.getStyleClass().add("fontSizeBlack");
				parameterGrid.add(lblChosenVal, currentColNr + 1, rowNr);
			}else if (parameter instanceof DeviceTestParameterBool) {//This is the case, where we choose between true/false
				DeviceTestParameterBool deviceParameterBool = (DeviceTestParameterBool) parameter;
				Label lblBoolVal = new Label();
				// MDL2 icon glyphs for true / false
				lblBoolVal.setGraphic(deviceParameterBool.isVal() ? new MDL2IconFont("\uE73A") : new MDL2IconFont("\uE739"));
				lblBoolVal.setTooltip(new Tooltip(lblName.getText()));
				lblBoolVal.getStyleClass().add("fontSizeBlack");
				HBox.setHgrow(lblBoolVal, Priority.ALWAYS);
				parameterGrid.add(lblBoolVal, currentColNr + 1, rowNr);
				
			} else if (parameter instanceof DeviceTestParameterText) {// We use this class if we just need to display some text.
				DeviceTestParameterText deviceTestParameterText = (DeviceTestParameterText) parameter;
				Label lblTxtVal = new Label();
				lblTxtVal.setMinWidth(100);
				String txtValText = deviceTestParameterText.getTextValue();
				lblTxtVal.setText(txtValText);
				lblTxtVal.setTooltip(new Tooltip(lblName.getText()));
				lblTxtVal.getStyleClass().add("fontSizeBlack");
				HBox.setHgrow(lblTxtVal, Priority.ALWAYS);
				parameterGrid.add(lblTxtVal, currentColNr + 1, rowNr);
				
			}else if (parameter instanceof DeviceTestParameterChannelSelect) {
				DeviceTestParameterChannelSelect deviceTestParameterChannelSelect = (DeviceTestParameterChannelSelect) parameter;
				Label lblTxtVal = new Label();
				lblTxtVal.setMinWidth(100);
				String channelStr = deviceTestParameterChannelSelect.getChannelStrHighLow();
				lblTxtVal.setText(channelStr);
				lblTxtVal.setTooltip(new Tooltip(lblName.getText()));
				lblTxtVal.getStyleClass().add("fontSizeBlack");
				HBox.setHgrow(lblTxtVal, Priority.ALWAYS);
				parameterGrid.add(lblTxtVal, currentColNr + 1, rowNr);
			}
			// the following lines decide whether the next parameter(if left column) 
			// will be displayed in the same row for the right column or in the next row left
			if (currentColNr == leftColNr) {
				currentColNr = rightColNr;
			} else {
				currentColNr = leftColNr;
				rowNr++;
			}
			
		}
		// Steps of the listed setup and logic types get no result rows even when withResults is
		// set.
		if(withResults && !(testStep instanceof SetRelaisMatrix) && !(testStep instanceof PauseStep) &&
				!(testStep instanceof InstructionStep) && !(testStep instanceof SetRelaisMatrix) &&
				!(testStep instanceof EnterDUTId) && !(testStep instanceof Correction)) {
			addResults();
		}
		// The separator spans every row in use, and the current row also counts when the cursor is
		// in the right half or still on row 0. Three parameters end at column 4, row 1, for a span
		// of 2. Four end at column 0, row 2, also a span of 2, and none gives a span of 1.
		parameterGrid.add(new Separator(Orientation.VERTICAL), 3, 0, 1, currentColNr == rightColNr || rowNr == 0 ? rowNr + 1 : rowNr);
		
	}

	/**
	 * Appends the pass/fail row and, when a final result has a non-zero minimum or maximum, the
	 * min and max rows, advancing the cursor after each just as setTestStep does.
	 */
	private void addResults() {
		Label lblName = new Label("Result");
		lblName.setTooltip(new Tooltip("Result"));
		lblName.getStyleClass().add("fontSizeBlack");
		parameterGrid.add(lblName, currentColNr, rowNr);
		
		Label lblBoolVal = new Label();
		// A step without a final result shows as failed.
		boolean resultVal = testStep.getFinalTestResult() != null ? testStep.getFinalTestResult().getResult() : false;
		lblBoolVal.setGraphic(resultVal ? new MDL2IconFont("\uE73A") : new MDL2IconFont("\uE739"));
		lblBoolVal.setTooltip(new Tooltip(resultVal ? "Pass" : "Fail"));
		lblBoolVal.getStyleClass().add("fontSizeBlack");
		HBox.setHgrow(lblBoolVal, Priority.ALWAYS);
		
		parameterGrid.add(lblBoolVal, currentColNr + 1, rowNr);
		if (currentColNr == leftColNr) {
			currentColNr = rightColNr;
		} else {
			currentColNr = leftColNr;
			rowNr++;
		}
		// Both min and max rows are added when either value is non-zero; the zero one keeps its
		// name label but gets an empty value.
		if(testStep.getFinalTestResult() != null && (testStep.getFinalTestResult().getMeasuredMinVal()!=0 ||
				testStep.getFinalTestResult().getMeasuredMaxVal()!=0)) {
			lblName = new Label("Min. Meas. Val.");
			lblName.setTooltip(new Tooltip("Min. Meas. Val."));
			lblName.getStyleClass().add("fontSizeBlack");
			parameterGrid.add(lblName, currentColNr, rowNr);
			Label lblParameter = new Label();
			lblParameter.getStyleClass().add("fontSizeBlack");
			Label lblUnit = new Label();
			lblUnit.getStyleClass().add("fontSizeBlack");
			if(testStep.getFinalTestResult().getMeasuredMinVal() != 0) {
				try {
					System.out.println(testStep.getFinalTestResult().getMeasuredMinVal()+testStep.getFinalTestResult().getUnitStr());
					// The value and unit string are joined and parsed as an amount. It is then
					// shown in a sub-unit chosen from the value's scientific form, and the number
					// and unit label use the same sub-unit so they agree.
					Amount minVal = Amount.valueOf(testStep.getFinalTestResult().getMeasuredMinVal() + testStep.getFinalTestResult().getUnitStr());
					String minValText = df.format(minVal.doubleValue(UnitUtils.getSubUnit(minVal.getUnit(),UnitUtils.getExpFromDoubleString(scientific.format(testStep.getFinalTestResult().getMeasuredMinVal())))));
					lblParameter.setText(minValText);
					lblParameter.setTooltip(new Tooltip(minValText));
					parameterGrid.add(lblParameter, currentColNr+1, rowNr);
					String minUnitText = UnitUtils.getSubUnit(minVal.getUnit(),UnitUtils.getExpFromDoubleString(scientific.format(testStep.getFinalTestResult().getMeasuredMinVal()))).toString();
					lblUnit.setText(minUnitText);
					lblUnit.setTooltip(new Tooltip(minUnitText));
					parameterGrid.add(lblUnit, currentColNr+2, rowNr);
				} catch(Exception e) {
					// On any failure the plain number is shown without a unit.
					e.printStackTrace();
					try {
						System.out.println("Try min val: "+ df.format(testStep.getFinalTestResult().getMeasuredMinVal()));
						String minValText = df.format(testStep.getFinalTestResult().getMeasuredMinVal());
						lblParameter.setText(minValText);
						lblParameter.setTooltip(new Tooltip(minValText));
						parameterGrid.add(lblParameter, currentColNr+1, rowNr);
					} catch(Exception e2) {
						e2.printStackTrace();
					}
				}
			}
	
			// Moves the cursor past the min row before the max row is placed.
			if(currentColNr == leftColNr) {
				currentColNr = rightColNr;
			} else {
				currentColNr = leftColNr;
				rowNr++;
			}
			lblName = new Label("Max. Meas. Val.");
			lblName.setTooltip(new Tooltip("Max. Meas. Val."));
			lblName.getStyleClass().add("fontSizeBlack");
			parameterGrid.add(lblName, currentColNr, rowNr);
	
			lblParameter = new Label();
			lblParameter.getStyleClass().add("fontSizeBlack");
			lblUnit = new Label();
			lblUnit.getStyleClass().add("fontSizeBlack");
			// The maximum uses the same conversion and fallback as the minimum.
			if(testStep.getFinalTestResult().getMeasuredMaxVal() != 0) {
				try {
					Amount maxVal = Amount.valueOf(testStep.getFinalTestResult().getMeasuredMaxVal() + testStep.getFinalTestResult().getUnitStr());
					String maxValText = df.format(maxVal.doubleValue(UnitUtils.getSubUnit(maxVal.getUnit(), UnitUtils.getExpFromDoubleString(scientific.format(testStep.getFinalTestResult().getMeasuredMaxVal())))));
					lblParameter.setText(maxValText);
					lblParameter.setTooltip(new Tooltip(maxValText));
					parameterGrid.add(lblParameter, currentColNr+1, rowNr);
					String maxUnitText = UnitUtils.getSubUnit(maxVal.getUnit(), UnitUtils.getExpFromDoubleString(scientific.format(testStep.getFinalTestResult().getMeasuredMaxVal()))).toString();
					lblUnit.setText(maxUnitText);
					lblUnit.setTooltip(new Tooltip(maxUnitText));
					parameterGrid.add(lblUnit, currentColNr+2, rowNr);
				} catch(Exception e) {
					e.printStackTrace();
					try {
						System.out.println("Try max val: "+ df.format(testStep.getFinalTestResult().getMeasuredMaxVal()));
						String maxValText = df.format(testStep.getFinalTestResult().getMeasuredMaxVal());
						lblParameter.setText(maxValText);
						lblParameter.setTooltip(new Tooltip(maxValText));
						parameterGrid.add(lblParameter, currentColNr+1, rowNr);
					} catch(Exception e2) { 
						e2.printStackTrace();
					}
				}
			}
			// Leaves the cursor after the max row, which the separator span in setTestStep depends
			// on.
			if(currentColNr == leftColNr) {
				currentColNr = rightColNr;
			} else {
				currentColNr = leftColNr;
				rowNr++;
			}
		}
		
		
		
	}

}
