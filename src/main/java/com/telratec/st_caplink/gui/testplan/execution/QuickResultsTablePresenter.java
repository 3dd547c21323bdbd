/*
 * Fills a results table with one row per finished device test step of a test plan.
 * initQuickResultsTable binds the five columns to the string properties of QuickResultsTableValue,
 * installs a row factory that colours PASS and FAIL rows, then clears and rebuilds the rows from
 * the plan. For each step it formats the lower and upper limit parameters and picks a measured
 * value, which it rescales to a unit suited to its magnitude. initialize registers the presenter
 * with the shared event bus when the FXML is loaded.
 */
package com.telratec.st_caplink.gui.testplan.execution;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.ImpedanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationCurrentLeakageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceWithDCModeTest;
import com.telratec.st_caplink.testplan.teststeps.device.ResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.TanDTest;
import com.telratec.st_caplink.testplan.teststeps.device.utils.UnitUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;

import org.jscience.physics.amount.Amount;

/**
 * This presenter is responsible for providing a Quick Result Table view of measures after/while executing a test plan @see {@link TestPlan}
 *
 */
public class QuickResultsTablePresenter implements Presenter {

	public static final String SCENE_NAME = "QuickResultsTableView";
	
	/**
	 * Raw column types injected by fx:id; each shows one string property of a
	 * QuickResultsTableValue row once initQuickResultsTable has bound it.
	 */
	@FXML TableColumn resultCol;
	@FXML TableColumn stepCol;
	@FXML TableColumn lowLimCol;
	@FXML TableColumn upLimCol;
	@FXML TableColumn measValCol;
	
	@FXML TableView<QuickResultsTableValue> quickResultsTable;
	
	/**
	 * English symbols keep the decimal separator a dot and the exponent marker E whatever the
	 * default locale is.
	 */
	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	/**
	 * Used only to read a measured value's decimal exponent; the mantissa keeps at most five
	 * fraction digits, e.g. 12345.678 -> "1.23457E4".
	 */
	private final DecimalFormat scientificFormat = new DecimalFormat("0.#####E0",symbols);
	/**
	 * Display format with up to five decimals, no grouping and no trailing zeros, e.g. 12.3456789
	 * -> "12.34568" and 2.0 -> "2".
	 */
	private final DecimalFormat df = new DecimalFormat("#.#####",symbols);
	
	EventBus eventBus = ST_Caplink.getEventBus();
	
	@FXML
    public void initialize() {
		eventBus.register(this);
    }
	
	/**
	 * Inits the quick results table which shows the final results of the executed device test steps
	 * @param testplan Test plan which is executed and should display actual parameters values
	 */
	public void initQuickResultsTable(TestPlan testplan) {
		// Bind table columns to the result value properties
		this.resultCol.setCellValueFactory(
				new PropertyValueFactory<>("result"));
		// The names given to each PropertyValueFactory must match the xxxProperty() methods of
		// QuickResultsTableValue, or that column's cells stay empty.
		this.stepCol.setCellValueFactory(
				new PropertyValueFactory<>("step"));
		this.lowLimCol.setCellValueFactory(
				new PropertyValueFactory<>("lowLim"));
		this.upLimCol.setCellValueFactory(
				new PropertyValueFactory<>("upLim"));
		this.measValCol.setCellValueFactory(
				new PropertyValueFactory<>("measVal"));
		
		// Rows in table change color depending on result status
		quickResultsTable.setRowFactory(row -> {
		    // The table reuses rows as it scrolls, so updateItem sets the style on every call
		    // rather than once per row.
		    return new TableRow<QuickResultsTableValue>(){
		        @Override
		        protected void updateItem(QuickResultsTableValue item, boolean empty) {
		            super.updateItem(item, empty);

		            // An empty or null row clears its style so a reused row does not keep the
		            // colour of the item it showed before.
		            if (item == null || empty)
		                setStyle("");
		            else if (item.resultProperty().getValue().equals("PASS")) 
		                setStyle("-fx-background-color: lightgreen;");
		            else if (item.resultProperty().getValue().equals("FAIL"))
		                setStyle("-fx-background-color: salmon;");
		            else
		                setStyle("");
		        }
		    };
		});
		
		// Clearing first lets this method run again, for the same or another plan, without
		// appending duplicate rows.
		quickResultsTable.getItems().clear();
		
		for(TestStep testStep : testplan) {
			// Only device steps are listed, and any whose plugin provider's string form contains
			// "STM" or "Control" is skipped.
			if(testStep instanceof DeviceTestStep && ! ((DeviceTestStep)testStep).getPluginProvider().toString().contains("STM")  && ! ((DeviceTestStep)testStep).getPluginProvider().toString().contains("Control")) {
				DeviceTestStep deviceTestStep = (DeviceTestStep)testStep;
				// A step with no final result gets no row, so a call made during execution lists
				// only the steps finished so far.
				if(deviceTestStep.getFinalTestResult() != null) {
					System.out.println("Teststep:" +deviceTestStep.toString());
					// Takes the first parameter named exactly "Lower Limit"; none gives null,
					// while one of another type throws ClassCastException here.
					DeviceTestParameterNumeric lowerLimit = (DeviceTestParameterNumeric)Iterables.tryFind(deviceTestStep.getTestParameters(), new Predicate<DeviceTestParameter>() {
						public boolean apply(DeviceTestParameter input) {
							return "Lower Limit".equals(input.getParameterName());
						}
					}).orNull();
					// A limit shows only if it exists, has a unit and a base value above zero, so
					// a limit of 0 displays as "-" like a missing one; the number shown is the
					// resolution value.
					String lowerLimitStr = lowerLimit != null &&  lowerLimit.getSetUnit() != null && lowerLimit.getSetValBase() > 0 ? df.format(lowerLimit.getSetValResolution())  + " " + lowerLimit.getSetUnit().toString() : "-";
			          
					DeviceTestParameterNumeric upperLimit = (DeviceTestParameterNumeric)Iterables.tryFind(deviceTestStep.getTestParameters(), new Predicate<DeviceTestParameter>() {
						public boolean apply(DeviceTestParameter input) {
							return "Upper Limit".equals(input.getParameterName());
						}
					}).orNull();
					// Same rule as the lower limit: missing, unitless or non-positive shows "-".
					String upperLimitStr = upperLimit != null && upperLimit.getSetUnit() != null && upperLimit.getSetValBase() > 0? df.format(upperLimit.getSetValResolution()) + " " + upperLimit.getSetUnit().toString() : "-";
					System.out.println("Lower Limit: " + lowerLimitStr + " Upper Limit: " + upperLimitStr);
		        	Double avgMinMax;
		        	// With no evaluation mode the value depends on the step type: the maximum by
		        	// default, the midpoint for the impedance-style steps, the minimum for
		        	// insulation steps.
		        	if(deviceTestStep.getFinalTestResult().getEvaluationMode() == null || deviceTestStep.getFinalTestResult().getEvaluationMode().isEmpty()) {
		        		// Only Fallback case that there's no eval mode at teststep
		        		avgMinMax = deviceTestStep.getFinalTestResult().getMeasuredMaxVal();
			        	if(testStep instanceof CapacityTest || testStep instanceof ImpedanceTest 
				        			|| testStep instanceof TanDTest || testStep instanceof InductanceTest
				        			|| testStep instanceof ResistanceTest || testStep instanceof ESRTest) {
				        	// Midpoint of the measured range, e.g. max 10 and min 8 give 9.
				        	avgMinMax = (deviceTestStep.getFinalTestResult().getMeasuredMaxVal() 
				        			+ deviceTestStep.getFinalTestResult().getMeasuredMinVal()) / 2;
			        	}else if(testStep instanceof InsulationResistanceTest || testStep instanceof InsulationResistanceWithDCModeTest
			        			|| testStep instanceof InsulationCurrentLeakageTest) {
			        		avgMinMax = deviceTestStep.getFinalTestResult().getMeasuredMinVal();
			        	}
		        	}else {
		        		// With an evaluation mode set, the final result already carries the chosen
		        		// value.
		        		avgMinMax = deviceTestStep.getFinalTestResult().getMeasValue();
		        	}
		        	
		        	System.out.println("avgMinMax + deviceTestStep.getFinalTestResult().getUnitStr(): " + avgMinMax + " "+ deviceTestStep.getFinalTestResult().getUnitStr());
		        	Amount<? extends Quantity> measVal = null;
		        	try {
		        		// Parses text such as "9.0 F" into a JScience amount; a parse failure is
		        		// printed and leaves measVal null.
		        		measVal = Amount.valueOf(avgMinMax + " " + (deviceTestStep.getFinalTestResult().getUnitStr() != "" ? deviceTestStep.getFinalTestResult().getUnitStr(): ""));
		        	}catch(Exception e) {
		        		e.printStackTrace();
		        	}
		        	// The display unit comes from the value's decimal exponent, e.g. 0.00012 ->
		        	// "1.2E-4" -> -4. It is taken from the parsed value, so an unparsable unit string
		        	// leaves it null and the fallback below is shown.
		        	Unit measValUnit = measVal != null ? UnitUtils.getSubUnit(measVal.getUnit().getStandardUnit(), UnitUtils.getExpFromDoubleString(scientificFormat.format(avgMinMax))) : null; 
		        	// The value is converted into the magnitude-based unit and formatted with df;
		        	// after a parse failure the raw number gets the unit string appended as given.
		        	String measValStr=measVal != null ? df.format(measVal.doubleValue(measValUnit)) + " " + measValUnit.toString() : df.format(avgMinMax) + " " + deviceTestStep.getFinalTestResult().getUnitStr();
		        	// PASS or FAIL comes from the boolean final result, and the row factory
		        	// compares these exact strings to choose the row colour.
		        	QuickResultsTableValue quickResultsTableValue = new QuickResultsTableValue(deviceTestStep.toString(), deviceTestStep.getFinalTestResult().getResult()?"PASS":"FAIL", lowerLimitStr, upperLimitStr, measValStr);
		        	quickResultsTable.getItems().add(quickResultsTableValue);
				}
			}
		}
	}
	
	/**
	 * Each helper reads the first parameter with the exact given name; it must exist and have the
	 * cast type, or a NullPointerException or ClassCastException is thrown.
	 */
	private String getStrDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName) {
		return ((DeviceTestParameterList)Iterables.tryFind(teststep.getTestParameters(), new Predicate<DeviceTestParameter>() {
			public boolean apply(DeviceTestParameter input) {
				return parameterName.equals(input.getParameterName());
			}
		}).orNull()).getChosenVal();
	}
	
	/**
	 * Same lookup, reading a boolean parameter's flag.
	 */
	private boolean getBoolDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName) {
		return ((DeviceTestParameterBool)Iterables.tryFind(teststep.getTestParameters(), new Predicate<DeviceTestParameter>() {
			public boolean apply(DeviceTestParameter input) {
				return parameterName.equals(input.getParameterName());
			}
		}).orNull()).isVal();
	}
	
	/**
	 * Same lookup, returning a numeric parameter's base value.
	 */
	private Double getNumDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName) {
		return ((DeviceTestParameterNumeric)Iterables.tryFind(teststep.getTestParameters(), new Predicate<DeviceTestParameter>() {
			public boolean apply(DeviceTestParameter input) {
				return parameterName.equals(input.getParameterName());
			}
		}).orNull()).getSetValBase();
	}
	
	/**
	 * Same lookup, returning a numeric parameter's set unit.
	 */
	private Unit getUnitDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName) {
		return ((DeviceTestParameterNumeric)Iterables.tryFind(teststep.getTestParameters(), new Predicate<DeviceTestParameter>() {
			public boolean apply(DeviceTestParameter input) {
				return parameterName.equals(input.getParameterName());
			}
		}).orNull()).getSetUnit();
	}
	
}
