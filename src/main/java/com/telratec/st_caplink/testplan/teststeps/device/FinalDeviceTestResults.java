package com.telratec.st_caplink.testplan.teststeps.device;

import com.telratec.st_caplink.spi.parameter.BooleanToStringConverter;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.measure.unit.Unit;
import javax.persistence.Cacheable;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Represents the final test results of a test step.
 */
@Entity
@Cacheable()
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "testresult")
@PrimaryKeyJoinColumn(name = "step_id")
public class FinalDeviceTestResults {

	/**
	 * English symbols keep '.' as the decimal separator whatever the default locale is.
	 */
	@Transient
	static DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

	@Transient
	private static DecimalFormat scientificFormat = new DecimalFormat("0.#####E0", symbols);
	/**
	 * Up to five fraction digits with trailing zeros dropped, so 1.234567 prints as "1.23457" and
	 * 2.0 as "2".
	 */
	@Transient
	private static DecimalFormat decimalFormat = new DecimalFormat("0.#####", symbols);

	@Id
	@GeneratedValue()
	@NotNull()
	private int result_id;

	/**
	 * The pass flag goes through BooleanToStringConverter, so the column holds a string, not a
	 * native boolean.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	private boolean result;

	private double measuredMinVal;

	private double measuredMaxVal;

	private double measuredLastVal;
	
	private String evaluationMode;

	private String unitStr;

	/**
	 * Many results can point to one test step through the step_id column.
	 */
	@ManyToOne()
	@JoinColumn(name = "step_id")
	private TestStep testStep;

	/**
	 * dutID, otherResult and userName start as empty strings, but the constructors store whatever
	 * userName they receive, including null.
	 */
	private String dutID = "";

	private java.sql.Timestamp timestamp;

	private int runID;

	private String otherResult = "";

	private String userName = "";

	public FinalDeviceTestResults() {
		super();
	}

	/**
	 * Final results without any measurement data.
	 * 
	 * @param testPassed
	 *            True if the test has been passed, false otherwise
	 * @param runID
	 *            The run ID of the test.
	 * @param userName
	 *            The name of the user.
	 */
	public FinalDeviceTestResults(boolean testPassed, int runID, String userName) {
		// The timestamp is taken at construction, not when the entity is persisted.
		setResult(testPassed);
		this.timestamp = new Timestamp(System.currentTimeMillis());
		this.runID = runID;
		this.userName = userName;
	}

	/**
	 * Final results without measurement data but with user-defined string value.
	 * 
	 * @param testPassed
	 *            True if the test is passed, false otherwise.
	 * @param runID
	 *            The run ID of the test.
	 * @param otherResult
	 *            A user-defined string value.
	 * @param userName
	 *            The name of the user.
	 */
	public FinalDeviceTestResults(boolean testPassed, int runID, String otherResult, String userName) {
		setResult(testPassed);
		this.timestamp = new Timestamp(System.currentTimeMillis());
		this.runID = runID;
		this.setOtherResult(otherResult);
		this.userName = userName;
	}

	/**
	 * Final results with measurement data.
	 * 
	 * @param testPassed
	 *            True if the test is passed, false otherwise.
	 * @param measuredMinVal
	 *            The minimum measured value.
	 * @param measuredMaxVal
	 *            The maximum measured value.
	 * @param baseUnit
	 *            The unit the minimum and maximum value are displayed.
	 * @param runID
	 *            The run ID of the test.
	 * @param userName
	 *            The name of the user.
	 */
	public FinalDeviceTestResults(boolean testPassed, double measuredMinVal, double measuredMaxVal, Unit baseUnit, int runID, String userName) {
		setResult(testPassed);
		this.measuredMaxVal = measuredMaxVal;
		this.measuredMinVal = measuredMinVal;
		this.timestamp = new Timestamp(System.currentTimeMillis());
		this.runID = runID;
		// A null unit is stored as an empty string, so results built here never give a null from
		// getUnitStr.
		if (baseUnit != null) {
			this.unitStr = baseUnit.toString();
		} else {
			this.unitStr = "";
		}
		this.userName = userName;
	}
	
	public FinalDeviceTestResults(boolean testPassed, double measuredMinVal, double measuredMaxVal, double measuredLastVal, String evaluationMode, Unit baseUnit, int runID, String userName) {
		setResult(testPassed);
		this.measuredMaxVal = measuredMaxVal;
		this.measuredMinVal = measuredMinVal;
		this.measuredLastVal = measuredLastVal;
		this.setEvaluationMode(evaluationMode);
		this.timestamp = new Timestamp(System.currentTimeMillis());
		this.runID = runID;
		// Same null handling as the constructor above, so a missing unit displays as empty text.
		if (baseUnit != null) {
			this.unitStr = baseUnit.toString();
		} else {
			this.unitStr = "";
		}
		this.userName = userName;
	}
	
	/**
	 * Returns the test result.
	 * 
	 * @return True if the test has been passed, false otherwise.
	 */
	public boolean getResult() {
		return result;
	}

	/**
	 * Returns the minimum measured value. If the test does not evaluate the measurement values, then this value is 0.
	 * 
	 * @return The mimimum measured value, or 0.
	 */
	public double getMeasuredMinVal() {
		return measuredMinVal;
	}

	/**
	 * Return the maximum measured value. If the test does not evaluate the measurement values, then this value is 0.
	 * 
	 * @return The maximum measured value, or 0.
	 */
	public double getMeasuredMaxVal() {
		return measuredMaxVal;
	}

	public int getResult_id() {
		return result_id;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public void setMeasuredMinVal(double measuredMinVal) {
		this.measuredMinVal = measuredMinVal;
	}

	public void setMeasuredMaxVal(double measuredMaxVal) {
		this.measuredMaxVal = measuredMaxVal;
	}

	public TestStep getTestStep() {
		return this.testStep;
	}
	
	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	public String getDutID() {
		return dutID;
	}

	public void setDutID(String dutID) {
		this.dutID = dutID;
	}

	public java.sql.Timestamp getTimestamp() {
		return timestamp;
	}

	public int getRunID() {
		return runID;
	}

	public void setRunID(int runID) {
		this.runID = runID;
	}

	public String getUnitStr() {
		// Every capital "O" becomes "Ω" and every '?' is removed, so "kO" displays as "kΩ". Any
		// other capital O in the unit text is changed too.
		if (unitStr != null)
			return unitStr.replaceAll("O", "Ω").replaceAll("\\?", "");
		return null;
	}

	public void setUnitStr(String unitStr) {
		this.unitStr = unitStr;
	}

	public String getOtherResult() {
		return otherResult;
	}

	public void setOtherResult(String otherResult) {
		this.otherResult = otherResult;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public double getMeasuredLastVal() {
		return measuredLastVal;
	}

	public void setMeasuredLastVal(double measuredLastVal) {
		this.measuredLastVal = measuredLastVal;
	}
	
	public String getEvaluationMode() {
		// Null and empty are both returned as "", so callers can compare the mode without a null
		// check.
		if(evaluationMode == null || evaluationMode.isEmpty()) {
			return ""; 
		}
		return evaluationMode;
	}

	public void setEvaluationMode(String evaluationMode) {
		this.evaluationMode = evaluationMode;
	}
	
	/**
	 * Picks the value to display. Mode LAST, MAX or MIN selects that field directly, and any other
	 * mode falls through to the rules below. getMeasValue must follow the same order.
	 */
	public String getMeasValueStr() {
		if(getEvaluationMode() != null && !getEvaluationMode().isEmpty()) {
			if(getEvaluationMode().equals("LAST")) {
				return decimalFormat.format(measuredLastVal) + " " + getUnitStr();
			} 
			else if(getEvaluationMode().equals("MAX")) {
				return decimalFormat.format(measuredMaxVal) + " " + getUnitStr();
			} 
			else if(getEvaluationMode().equals("MIN")) {
				return decimalFormat.format(measuredMinVal) + " " + getUnitStr();
			}
		}
		// Min and max both 0.0 count as "no measurement", so a genuine reading of zero is also
		// shown as empty text.
		if (this.measuredMinVal == 0.0 && this.measuredMaxVal == 0.0)
			return "";

		// This check comes before the type checks, so equal min and max always show that one value
		// for every step type.
		if (this.measuredMinVal == this.measuredMaxVal) {
			return decimalFormat.format(this.measuredMinVal) + " " + getUnitStr();
		}
		
		// Insulation resistance reports the minimum and current leakage reports the maximum. All
		// other steps fall through to the midpoint.
		if (testStep instanceof InsulationResistanceTest) {
			return decimalFormat.format(this.measuredMinVal) + " " + getUnitStr();
		}
		if (testStep instanceof InsulationCurrentLeakageTest) {
			return decimalFormat.format(this.measuredMaxVal) + " " + getUnitStr();
		}
		// The midpoint of min and max, for example min 1.2 and max 1.4 give "1.3".
		return decimalFormat.format((this.measuredMinVal + this.measuredMaxVal) / 2) + " " + getUnitStr();
	}
	
	/**
	 * Numeric form of getMeasValueStr with the same selection order. It returns 0.0 where the
	 * string form returns "".
	 */
	public double getMeasValue() {
		if(getEvaluationMode() != null && !getEvaluationMode().isEmpty()) {
			if(getEvaluationMode().equals("LAST")) {
				return measuredLastVal;
			} 
			else if(getEvaluationMode().equals("MAX")) {
				return measuredMaxVal;
			} 
			else if(getEvaluationMode().equals("MIN")) {
				return measuredMinVal;
			}
		}
		if (this.measuredMinVal == 0.0 && this.measuredMaxVal == 0.0)
			return 0.0;

		if (this.measuredMinVal == this.measuredMaxVal) {
			return this.measuredMinVal;
		}
		
		if (testStep instanceof InsulationResistanceTest) {
			return this.measuredMinVal;
		}
		if (testStep instanceof InsulationCurrentLeakageTest) {
			return this.measuredMaxVal;
		}
		return (this.measuredMinVal + this.measuredMaxVal) / 2;
	}
	
}
