/*
 * Generates a text value for a test plan step and records it as this step's "Value" parameter and
 * final result. The value is a prefix followed by a timestamp, a date, a calendar week or a
 * persisted counter. startTest launches a worker thread, which launches a daemon thread running
 * getGeneratedValue. That method reads the parameters and picks a mode in
 * generateValueBasedOnMode; in counter mode, handleIncrementalValue can wait until the plan's
 * device tests have results. The counter, week and weekday are kept in application properties
 * keyed by plan name and step name, so they carry over between runs, and both threads write the
 * final result while holding this object's lock.
 */
package com.telratec.st_caplink.testplan.teststeps.logic;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutput;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutputResult;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForDeviceEventStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.shiro.SecurityUtils;

/**
 * Stored in its own table linked by step_id and marshalled as XML; the runtime fields below are
 * excluded from both.
 */
@XmlRootElement(name = "generatedTextFieldStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "generatedtextfieldteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class GeneratedTextFieldStep extends LogicStep {

    /**
     * Status text for the step, written only on the JavaFX application thread through
     * setTestStatus.
     */
    @XmlTransient
    @Transient
    private final SimpleStringProperty testStatus;
    /**
     * Run progress: set to 0 when a run starts and to 1 once the generation thread has been
     * launched, not when it ends.
     */
    @XmlTransient
    @Transient
    private final DoubleProperty progressProperty;
    /**
     * Set true right after the generation thread starts, so it does not mean a value has been
     * produced yet.
     */
    @XmlTransient
    @Transient
    AtomicBoolean isFinished = new AtomicBoolean(false);
    /**
     * Request for a "New batch" reset, set from outside through setNewBatch and cleared after
     * every generation, so it affects a single run only.
     */
    @XmlTransient
    @Transient
    AtomicBoolean newBatch = new AtomicBoolean(false);
    /**
     * Used to announce a plan cancel when a manual increment reset is requested.
     */
    @XmlTransient
    @Transient
    EventBus eventBus = ST_Caplink.getEventBus();

    /**
     * Registers the parameters that are looked up by name throughout the class; the "Use" choices
     * must match the switch labels in generateValueBasedOnMode, and "Value" is not created here
     * but on the first generation.
     */
    public GeneratedTextFieldStep() {
        this.testStatus = new SimpleStringProperty();
        this.progressProperty = new SimpleDoubleProperty();
        addToTestParameters(new DeviceTestParameterText("Name",""));
        addToTestParameters(new DeviceTestParameterList("Use", new ArrayList<>(Arrays.asList("Timestamp","Year-Month-Day","Calender week/Year","Incremented value only")),"Timestamp",true));
        addToTestParameters(new DeviceTestParameterNumeric("Incremented value length", null, 0d, 10d, 3d, null));
        addToTestParameters(new DeviceTestParameterNumeric("Incremented value start", null, 1d, Double.MAX_VALUE, 1d, null));
        addToTestParameters(new DeviceTestParameterText("Prefix",""));
        addToTestParameters(new DeviceTestParameterBool("Reset Increment",false));
        addToTestParameters(new DeviceTestParameterBool("Only Increment on pass",true));
        addToTestParameters(new DeviceTestParameterList("Reset on", Arrays.asList("No auto Reset", "New batch", "New Day", "New week"),"No auto Reset",true));
    }

    @Override
    public SimpleStringProperty getTestStatus() {
        return testStatus;
    }

    @Override
    public void setTestStatus(String testStatus) {
        // Deferred to the JavaFX thread because the callers run on worker threads.
        Platform.runLater(() -> this.testStatus.setValue(testStatus));
    }

    @Override
    public DoubleProperty getProgressProperty() {
        return progressProperty;
    }

    @Override
    public boolean startTest() {
        // A run ID of 0 counts as unset, so a new one is drawn and every result of this run shares
        // it.
        if (getTestplan().getRunID() == 0)
            getTestplan().setRunID(Objects.requireNonNull(ST_Caplink.getTheDAOFactory()).generateRunID());
        // The work runs off the calling thread, so startTest returns true at once, before any
        // value is generated.
        new Thread(() -> {
            this.isFinished.set(false);
            this.isCanceled.set(false);
            Platform.runLater(() -> progressProperty.set(0d));
            try {
                // Throws, and ends in the catch below, if no "Reset Increment" parameter exists.
                boolean restartIncrement = ((DeviceTestParameterBool)Objects.requireNonNull(Iterables.tryFind(getTestParameters(), parameter -> {
                    assert parameter != null;
                    return "Reset Increment".equals(parameter.getParameterName());
                }).orNull())).isVal();
                // Run as a daemon and never joined, so a pending wait for device tests neither
                // blocks this thread nor keeps the JVM alive.
                Thread generateThread = new Thread(this::getGeneratedValue);
                generateThread.setDaemon(true);
                generateThread.start();
                isFinished.set(true);
                // A manual reset cancels the whole plan, because on this run the counter is only
                // rewritten and no number is issued.
                if(restartIncrement){
                    isCanceled.set(true);
                    eventBus.post(new EventTestPlanCanceled());
                }
                Platform.runLater(() -> progressProperty.set(1d));
                // The generation thread sets the result too, so the check and the set are one step,
                // and a value already generated is not replaced by an empty one.
                synchronized (this) {
                    if(isCanceled.get()){
                        // The failure result carries the "currentUser" attribute from the Shiro
                        // session.
                        setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(), SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));
                        setTestStatus("Increment reset done - please restart testplan");
                    } else if (getFinalTestResult() == null) {
                        // A placeholder pass is stored only if the generator has not stored its
                        // own result yet.
                        setFinalTestResult(new FinalDeviceTestResults(true, getTestplan().getRunID(), ""));
                    }
                }
            } catch (Exception e) {
                // Any exception, including a missing parameter, records a failed result.
                setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(), SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));
                e.printStackTrace();
            }
        }).start();
        return true;
    }

    /**
     * Runs on the daemon thread; the returned value is also kept in the "Value" parameter and in
     * the final result.
     */
    public String getGeneratedValue(){
        System.out.println("getGeneratedValue()");
        // Collectors.toMap throws IllegalStateException if two parameters share a name.
        Map<String, DeviceTestParameter> parametersMap = getTestParameters().stream()
                .collect(Collectors.toMap(DeviceTestParameter::getParameterName, Function.identity()));

        // Each lookup falls back to an empty or zero default when the parameter is absent.
        String mode = Optional.ofNullable((DeviceTestParameterList) parametersMap.get("Use"))
                .map(DeviceTestParameterList::getChosenVal)
                .orElse("");
        String prefix = Optional.ofNullable((DeviceTestParameterText) parametersMap.get("Prefix"))
                .map(DeviceTestParameterText::getTextValue)
                .orElse("");
        double incrLength = Optional.ofNullable((DeviceTestParameterNumeric) parametersMap.get("Incremented value length"))
                .map(DeviceTestParameterNumeric::getSetValBase)
                .orElse(0d);
        double incrStart = Optional.ofNullable((DeviceTestParameterNumeric) parametersMap.get("Incremented value start"))
                .map(DeviceTestParameterNumeric::getSetValBase)
                .orElse(0d);
        boolean restartIncrement = Optional.ofNullable((DeviceTestParameterBool) parametersMap.get("Reset Increment"))
                .map(DeviceTestParameterBool::isVal)
                .orElse(false);

        boolean incrementOnPass = false;
        String resetOn = "";
        // An exception while reading these two, such as a parameter of another type under the same
        // name, leaves incrementOnPass false and resetOn empty, so the counter neither waits for a
        // pass nor resets on its own.
        try {
          incrementOnPass = Optional.ofNullable((DeviceTestParameterBool) parametersMap.get("Only Increment on pass"))
                    .map(DeviceTestParameterBool::isVal)
                    .orElse(false);
          resetOn = Optional.ofNullable((DeviceTestParameterList) parametersMap.get("Reset on"))
                    .map(DeviceTestParameterList::getChosenVal)
                    .orElse("");
        } catch (Exception e){
            System.out.println("Old Version: Not found");
        }

        String genVal = generateValueBasedOnMode(mode, prefix, incrLength, incrStart, restartIncrement, resetOn, incrementOnPass);
        System.out.println("GenVal: "+genVal);
        updateTestParameterAndResult(genVal);
        // Cleared here as well as in updateTestParameterAndResult, after the value is stored.
        newBatch.set(false);
        return genVal;
    }

    private String generateValueBasedOnMode(String mode, String prefix, double incrLength, double incrStart, boolean restartIncrement, String resetOn, boolean incrementOnPass) {
        LocalDate date = LocalDate.now();
        // The week number follows German rules, where weeks start on Monday and the first week has
        // at least four days, and it is not zero padded; the year is the current year's last two
        // digits, so week 7 gives "7/" plus those two digits.
        String calWeekAndYear = date.get(WeekFields.of(Locale.GERMANY).weekOfYear()) + "/" + Year.now().format(DateTimeFormatter.ofPattern("uu"));
        // The upper-case English day name, such as "MONDAY", saved to detect a new day.
        String currentWeekday = date.getDayOfWeek().toString();
        String genVal = prefix;

        // Any mode other than the three named ones, including "Incremented value only" and an
        // empty mode, uses the counter.
        switch (mode) {
            case "Timestamp":
                // Year first, down to seconds, with each part zero padded and joined by
                // underscores.
                genVal += LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuu_MM_dd_HH_mm_ss"));
                break;
            case "Calender week/Year":
                genVal += calWeekAndYear;
                break;
            case "Year-Month-Day":
                LocalDate localDate = LocalDate.now();
                DecimalFormat df = new DecimalFormat("00");
                // A four-digit year followed by a two-digit month and a two-digit day, with no
                // separators.
                genVal += localDate.getYear() + df.format(localDate.getMonthValue()) + df.format(localDate.getDayOfMonth());
                break;
            default:
                genVal += handleIncrementalValue(incrLength, incrStart, restartIncrement, resetOn, calWeekAndYear, currentWeekday, incrementOnPass);
                break;
        }

        return genVal;
    }

    /**
     * Synchronized with the result block in startTest, so writes from the two threads do not
     * interleave.
     */
    private synchronized void updateTestParameterAndResult(String genVal) {
        System.out.println("GenVal: "+genVal);
        // The "Value" parameter is created by the first generation and reused afterwards.
        DeviceTestParameterText value = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), parameter -> "Value".equals(parameter.getParameterName())).orNull();
        if (value == null) {
            value = new DeviceTestParameterText("Value", genVal);
            addToTestParameters(value);
        } else {
            value.setTextValue(genVal);
        }

        // A new result is persisted through setFinalTestResult; an existing one gets the value as
        // its other result and is updated through the DAO.
        if (getFinalTestResult() == null)
            setFinalTestResult(new FinalDeviceTestResults(true, getTestplan().getRunID(), value.getTextValue()));
        else{
            if(value != null)
                getFinalTestResult().setOtherResult(value.getTextValue());
            else
                getFinalTestResult().setOtherResult(genVal);
            ST_Caplink.getTheDAOFactory().updateResult(getFinalTestResult());
        }

        newBatch.set(false);
    }

    /**
     * Returns the zero-padded counter, or an empty string after a batch or manual reset or when
     * the wait times out; on a timeout nothing is saved.
     */
    private String handleIncrementalValue(double incrLength, double incrStart, boolean restartIncrement, String resetOn, String calWeekAndYear, String currentWeekday, boolean incrementOnPass) {
        // The start value truncated to an int, used when no counter is saved.
        int incrementVal = (int) incrStart;
        String savedIncrVal = "";
        String savedCalendarWeek = "";
        String savedWeekday = "";

        if (!restartIncrement) {
            // Keys are testplan.<plan name>.<step name>.<suffix>, so steps with the same name in
            // one plan share a counter. If reading a key throws, that field and the ones after it
            // stay empty; a failed weekday read leaves all three empty.
            try {
                savedWeekday = ST_Caplink.getTheProps().get("testplan." + getTestplan().getTestplanname() + "." +
                        getName() + ".weekday").toString();
                savedIncrVal = ST_Caplink.getTheProps().get("testplan." + getTestplan().getTestplanname() + "." +
                        getName() + ".incrementVal").toString();
                savedCalendarWeek = ST_Caplink.getTheProps().get("testplan." + getTestplan().getTestplanname() +
                        "." + getName() + ".calWeekAndYear").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (savedIncrVal != "") {
            // The saved number is the last one issued, so the next is one higher: a saved "41"
            // gives 42.
            incrementVal = Integer.parseInt(savedIncrVal) + 1;
        }

        // Day and week resets fire only when a previous value was saved and differs from today's;
        // a manual reset always fires.
        if ((resetOn.equals("New Day") && savedWeekday != "" && !savedWeekday.equals(currentWeekday)) ||
                (resetOn.equals("New week") && savedCalendarWeek != "" && !savedCalendarWeek.equals(calWeekAndYear)) ||
                (resetOn.equals("New batch") && newBatch.get()) || restartIncrement) {
            incrementVal = (int) incrStart;
            // Stored as the last number handed out, one below the start, so the next run issues
            // the start value.
            ST_Caplink.saveProperty("testplan." + getTestplan().getTestplanname() + "." + getName() + ".incrementVal", String.valueOf(incrementVal - 1));
            DeviceTestParameterBool resetIncrPar = (DeviceTestParameterBool) Objects.requireNonNull(Iterables.tryFind(getTestParameters(), parameter -> {
                assert parameter != null;
                return "Reset Increment".equals(parameter.getParameterName());
            }).orNull());
            // The reset flag is cleared and persisted so the following run counts normally.
            resetIncrPar.setVal(false);
            ST_Caplink.getTheDAOFactory().updateDeviceTestParameter(resetIncrPar);

            // After a batch or manual reset, the counter is saved one below the start value but no
            // number is returned. The generated value is then the prefix alone.
            if ((resetOn.equals("New batch") && newBatch.get()) || restartIncrement) {
                setTestStatus("Increment reset done - please restart testplan");
                return "";
            }
        }

        // Wait for the device tests to finish, giving up after about 15 minutes
        int failCounter = 90000;
        // Waits only when incrementing on pass; a cancel ends the wait early but still goes on to
        // the pass check.
        while (incrementOnPass && !checkIfAllDeviceTestsExecuted() && !isCanceled.get()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (--failCounter == 0) {
                // Returns without saving, so the stored counter stays as it was.
                return "";
            }
        }
        System.out.println("GenVal: All executed");
        if (incrementOnPass && !checkIfAllStepsPassed()) {
            // A failed plan reissues its number: a saved 41 computes 42, the failure drops it to
            // 41, and 41 is returned and saved, so the next run computes 42 again.
            incrementVal--;
        }

        // The week and weekday saved here are what later day and week reset checks compare
        // against.
        ST_Caplink.saveProperty("testplan." + getTestplan().getTestplanname() + "." + getName() + ".incrementVal", String.valueOf(incrementVal));
        ST_Caplink.saveProperty("testplan." + getTestplan().getTestplanname() + "." + getName() + ".calWeekAndYear", calWeekAndYear);
        ST_Caplink.saveProperty("testplan." + getTestplan().getTestplanname() + "." + getName() + ".weekday", currentWeekday);

        // The length is the minimum digit count, padded with zeros and never truncated. Example:
        // length 3 gives 7 as "007" and 1234 as "1234"; length 0 pads nothing, as length 1.
        return String.format("%0" + Math.max(1, (int) incrLength) + "d", incrementVal);
    }

    /**
     * True when each DeviceTestStep in the plan, apart from label, event-wait, relay-matrix and
     * digital-output steps, has at least one result linked to it by step ID; other step types are
     * never waited for.
     */
    private boolean checkIfAllDeviceTestsExecuted() {

        List<FinalDeviceTestResults> resultsList = new ArrayList<>();
            for (TestStep step : getTestplan()) {
                if (step.getFinalTestResult() != null){
                    resultsList.add(step.getFinalTestResult());
                }
            }

        for (TestStep step : getTestplan()) {
            List<FinalDeviceTestResults> resultsForStep = resultsList.stream()
                    .filter(result -> result.getTestStep().getStep_id() == step.getStep_id())
                    .collect(Collectors.toList());
            if (!(step instanceof PrintLabelStep) && !(step instanceof WaitForDeviceEventStep) &&
                    !(step instanceof SetRelaisMatrix) && !(step instanceof SetDigitalOutput) &&
                    !(step instanceof SetDigitalOutputResult)) {
                if (step instanceof DeviceTestStep) {
                        if (resultsForStep.isEmpty())
                            return false;
                }
            }
        }
        return true;
    }

    /**
     * False as soon as any step in the plan holds a failed final result; steps without a result
     * are ignored, so a plan with no results counts as passed.
     */
    private boolean checkIfAllStepsPassed() {

        List<FinalDeviceTestResults> resultsList = new ArrayList<>();
        for (TestStep step : getTestplan()) {
            if (step.getFinalTestResult() != null){
                resultsList.add(step.getFinalTestResult());
            }
        }

        for (FinalDeviceTestResults result: resultsList
             ) {
            if(!result.getResult()){
                System.out.println("Not passed: "+result.getTestStep().toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Only the "New batch" reset reads this flag, and only during the next generation.
     */
    public void setNewBatch(boolean isNewBatch){
        if(isNewBatch)
            System.out.println("New Batch");
        this.newBatch.set(isNewBatch);
    }

    @Override
    public void setFinalTestResult(FinalDeviceTestResults finalTestResult) {
        if(null != finalTestResult) {
            // The runnable reads the argument, so it shows this result whenever it runs.
            Platform.runLater(() -> {
                setTestStatus(finalTestResult.getResult()?"PASSED":"FAILED");
            });
            // Links the result back to this step, then stores it and hands it to the DAO's
            // createObject; a null argument clears the field without any DAO call.
            finalTestResult.setTestStep(this);
            this.finalTestResult = finalTestResult;
            ST_Caplink.getTheDAOFactory().createObject(finalTestResult);
        } else
            this.finalTestResult = null;
    }

    public void setIsFinished(boolean finished){
        this.isFinished.set(finished);
    }

    /**
     * Reads the "Value" parameter, which exists only after a first generation.
     */
    public String getValue() {
        DeviceTestParameterText val = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), parameter -> "Value".equals(parameter.getParameterName())).orNull();
        return val.getTextValue();
    }

    public void setValue(String value) {
        DeviceTestParameterText val = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), parameter -> "Value".equals(parameter.getParameterName())).orNull();
        val.setTextValue(value);
    }

    /**
     * The name is part of the counter's property keys, so renaming the step starts a fresh
     * counter.
     */
    public String getName() {
        DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), parameter -> "Name".equals(parameter.getParameterName())).orNull();
        return name.getTextValue();
    }

    @Override
    public String toString(){
        DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), parameter -> "Name".equals(parameter.getParameterName())).orNull();
        String name = namePar!=null?namePar.getTextValue():"";
        if(null != name && !name.isEmpty())
            return name +" [autoText]";
        return "[Auto Text Field]";
    }
}
