/*
 * Builds one row of a JavaFX results table from a FinalDeviceTestResults, a TestPlan, or nothing,
 * exposing each column as a SimpleStringProperty. The device-result constructor works out the text
 * of the result column: with a usable unit it scales the chosen measurement into a prefixed unit
 * through UnitUtils and JScience Amount, otherwise it prints the bare number plus any other-result
 * text. Which measurement is shown depends on the evaluation mode and, when that is empty, on the
 * test-step class. Rows compare equal by result id, name and pass/fail text.
 */
package com.telratec.st_caplink.utils;

import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTestSorter;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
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
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;

import javax.measure.unit.Unit;

import org.jscience.physics.amount.Amount;

public class ResultTableValue {
    /**
     * Declared before the two formatters because field initializers run in order; ENGLISH symbols
     * keep '.' and "E" whatever the default locale, e.g. 0.00047 becomes "4.7E-4" and 12.3456789
     * becomes "12.34568".
     */
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
    private final DecimalFormat scientific = new DecimalFormat("0.#####E0", symbols); // wissenschaftliche Darstellung
    /**
     * The pattern requires no integer digit, so values below one print without a leading zero,
     * e.g. 0.5 becomes ".5".
     */
    private final DecimalFormat df = new DecimalFormat("#.#####", symbols); // Dezimaldarstellung

    private TestPlan testPlan;
    private int result_id;
    private SimpleStringProperty runID;
    private SimpleStringProperty dutID;
    private SimpleStringProperty nameProperty;
    private SimpleStringProperty resultProperty; // PASSED or FAILED
    private SimpleStringProperty date;
    /**
     * Stays null when none of the constructor's branches sets display text or a branch throws.
     */
    private SimpleStringProperty resultDisplay;
    private SimpleStringProperty userName;

    public ResultTableValue(FinalDeviceTestResults result) {
        nameProperty = new SimpleStringProperty(result.getTestStep().toString());
        resultProperty = new SimpleStringProperty(result.getResult() ? "PASSED" : "FAILED");
        date = new SimpleStringProperty(result.getTimestamp().toString());
        dutID = new SimpleStringProperty(result.getDutID());

        // A unit string that is null, empty or "?" sends the result to the plain-number branch
        // below.
        if(result.getUnitStr() != null && !result.getUnitStr().equals("") && !result.getUnitStr().equals("?")) {
            //result with units
            try {
                // The measured double is joined with the unit text and parsed into an Amount; its
                // scientific form, e.g. "4.7E-4" for 0.00047, goes to UnitUtils to choose a scaled
                // unit for display.
                Amount minVal = Amount.valueOf(result.getMeasuredMinVal() + result.getUnitStr());
                Unit minValUnit = UnitUtils.getSubUnit(minVal.getUnit(), UnitUtils.getExpFromDoubleString(scientific.format(result.getMeasuredMinVal())));

                Amount maxVal = Amount.valueOf(result.getMeasuredMaxVal() + result.getUnitStr());
                Unit maxValUnit = UnitUtils.getSubUnit(maxVal.getUnit(), UnitUtils.getExpFromDoubleString(scientific.format(result.getMeasuredMaxVal())));

                Amount lastVal = Amount.valueOf(result.getMeasuredLastVal() + result.getUnitStr());
                Unit lastValUnit = UnitUtils.getSubUnit(maxVal.getUnit(), UnitUtils.getExpFromDoubleString(scientific.format(result.getMeasuredLastVal())));


                // With no evaluation mode the step class decides: capacity, impedance, TanD,
                // inductance, resistance and ESR steps show the minimum, the three insulation
                // steps show the maximum, and any other class leaves resultDisplay unset.
                if (result.getEvaluationMode().isEmpty()) {
                    if (result.getTestStep() instanceof CapacityTest || result.getTestStep() instanceof ImpedanceTest
                            || result.getTestStep() instanceof TanDTest || result.getTestStep() instanceof InductanceTest
                            || result.getTestStep() instanceof ResistanceTest || result.getTestStep() instanceof ESRTest) {
                        resultDisplay = new SimpleStringProperty((df.format(minVal.doubleValue(minValUnit)) + " "
                                + minValUnit.toString()));
                    } else if (result.getTestStep() instanceof InsulationResistanceTest
                            || result.getTestStep() instanceof InsulationResistanceWithDCModeTest
                            || result.getTestStep() instanceof InsulationCurrentLeakageTest) {
                        resultDisplay = new SimpleStringProperty((df.format(maxVal.doubleValue(maxValUnit)) + " "
                                + maxValUnit.toString()));
                    }
                } else if (result.getEvaluationMode().equals("MIN")) {
                    resultDisplay = new SimpleStringProperty((df.format(minVal.doubleValue(minValUnit)) + " "
                            + minValUnit.toString()));
                } else if (result.getEvaluationMode().equals("MAX")) {
                    resultDisplay = new SimpleStringProperty((df.format(maxVal.doubleValue(maxValUnit)) + " "
                            + maxValUnit.toString()));
                } else if(result.getEvaluationMode().equals("LAST")) {
                    resultDisplay = new SimpleStringProperty(df.format(lastVal.doubleValue(lastValUnit)) + " "
                            + lastValUnit.toString());
                }
            } catch (Exception e) {
                // A parse or conversion failure is only printed, leaving resultDisplay null for
                // this row.
                e.printStackTrace();
            }
        } else {
            //other result
            try {
                double valToDisplay;
                // An explicit evaluation mode shows the single measured value; without one the
                // maximum is shown.
                if(result.getEvaluationMode() != null && !result.getEvaluationMode().isEmpty()){
                    valToDisplay = result.getMeasValue();
                } else {
                    valToDisplay = result.getMeasuredMaxVal();
                }

                // Both limits exactly zero is taken as no numeric measurement, so only the
                // other-result text is shown.
                if (result.getMeasuredMinVal() == 0. && result.getMeasuredMaxVal() == 0.) {
                    resultDisplay = new SimpleStringProperty(result.getOtherResult());
                } else {
                    // Sorter and TanD steps show the number alone even when other-result text
                    // exists; other steps append it after "; ", e.g. 3.2 with "OK" becomes "3.2;
                    // OK".
                    if(result.getOtherResult() != null && !result.getOtherResult().isEmpty() && (result.getTestStep() instanceof CapacityTestSorter || result.getTestStep() instanceof TanDTest)){
                        resultDisplay = new SimpleStringProperty(df.format(valToDisplay));
                    } else if (result.getOtherResult() != null && !result.getOtherResult().isEmpty()) {
                        resultDisplay = new SimpleStringProperty(df.format(valToDisplay) + "; " + result.getOtherResult());
                    } else if (result.getTestStep() instanceof CapacityTestSorter || result.getTestStep() instanceof TanDTest) {
                        resultDisplay = new SimpleStringProperty(df.format(valToDisplay));
                    } else {
                        resultDisplay = new SimpleStringProperty(df.format(valToDisplay));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set outside the try blocks, so id, user name and run id are filled even when the display
        // text could not be built.
        result_id = result.getResult_id();
        System.out.printf("UserName: %s\n", result.getUserName());
        userName = new SimpleStringProperty(result.getUserName());
        this.setRunID(result.getRunID());
    }

    /**
     * Only name, test plan and a "PASSED" result are set; date, DUT id, run id, user name and
     * display stay null, so callers must not treat them as present on such rows.
     */
    public ResultTableValue(TestPlan testPlan) {
        nameProperty = new SimpleStringProperty(testPlan.getTestplanname());
        this.setTestPlan(testPlan);
        resultProperty = new SimpleStringProperty("PASSED");
    }

    /**
     * Every column starts as an empty string, so getRunIDInt would throw NumberFormatException on
     * a row made here until setRunID is called.
     */
    public ResultTableValue() {
        nameProperty = new SimpleStringProperty("");
        resultProperty = new SimpleStringProperty("");
        date = new SimpleStringProperty("");
        dutID = new SimpleStringProperty("");
        runID = new SimpleStringProperty("");
        userName = new SimpleStringProperty("");
        resultDisplay =  new SimpleStringProperty("");
    }

    public SimpleStringProperty getNameProperty() {
        return nameProperty;
    }

    public SimpleStringProperty getResultProperty() {
        return resultProperty;
    }

    public void setResultProperty(boolean isPassed) {
        if (isPassed) {
            resultProperty.set("PASSED");
        } else {
            resultProperty.set("FAILED");
        }
    }

    /**
     * Only the exact text "PASSED" counts as a pass; "FAILED" or an empty result gives false.
     */
    public boolean getResult() {
        return resultProperty.get().equals("PASSED");
    }

    public int getResult_id() {
        return result_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResultTableValue)) return false;
        ResultTableValue value = (ResultTableValue) o;
        // Date, DUT id, run id, user name and display text play no part in equality.
        return Objects.equals(result_id, value.result_id) &&
                Objects.equals(nameProperty.get(),  value.nameProperty.get()) &&
                Objects.equals(resultProperty.get(), value.resultProperty.get());
    }

    public SimpleStringProperty getDate() {
        return date;
    }

    public void setDate(String date) {
        // A row from the TestPlan constructor has no date property yet, so one is created;
        // otherwise the existing property is updated in place and bound views see the change.
        if (this.date == null) {
            this.date = new SimpleStringProperty(date);
        } else {
            this.date.set(date);
        }
    }

    public int getRunIDInt() {
        return Integer.parseInt(runID.getValue());
    }

    public SimpleStringProperty getRunID() {
        return runID;
    }

    public void setRunID(int runID) {

        // A new property object replaces the old one instead of setting its value, so anything
        // bound to the previous property keeps the old run id; setDUTID and setUserName behave the
        // same way.
        this.runID = new SimpleStringProperty(String.valueOf(runID));
    }

    public TestPlan getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(TestPlan testPlan) {
        this.testPlan = testPlan;
    }

    public SimpleStringProperty getDUTID() {
        return dutID;
    }

    public void setDUTID(String dutID) {

        this.dutID = new SimpleStringProperty(dutID);
    }
    public SimpleStringProperty getUserName() {
        return userName;
    }

    public SimpleStringProperty getResultDisplay() {
        return resultDisplay;
    }

    public void setUserName(String userName) {
        this.userName = new SimpleStringProperty(userName);
    }

    public void setResultDisplay(SimpleStringProperty resultDisplay) {
        this.resultDisplay = resultDisplay;
    }
}
