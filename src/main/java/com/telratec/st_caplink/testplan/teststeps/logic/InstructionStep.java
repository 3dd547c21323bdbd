/*
 * Shows an instruction during a test plan run. startTest starts a worker thread that counts down
 * the Blocking Time parameter in 10 ms ticks and publishes progress to a JavaFX property. If
 * Continue on Confirm is set, the worker then waits until setIsFinished(true) or stopTest is
 * called. Finally it records a passed result, or a failed one when LogicStep's isCanceled flag was
 * set, through setFinalTestResult, which persists the result and shows PASSED or FAILED. Status
 * and progress are written only through Platform.runLater, so the UI sees each change on the
 * JavaFX thread.
 */
package com.telratec.st_caplink.testplan.teststeps.logic;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.measure.unit.SI;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.shiro.SecurityUtils;

@XmlRootElement(name = "instructionStep")
@XmlAccessorType(XmlAccessType.FIELD)
@SuppressWarnings("serial")
@Entity
@Table(name = "instructionteststep")
@PrimaryKeyJoinColumn(name="step_id")
public class InstructionStep extends LogicStep {

    /**
     * Status text shown for the step; this and the other transient fields are kept out of both the
     * database row and the XML form.
     */
    @XmlTransient
    @Transient
    private final SimpleStringProperty testStatus;
    /**
     * Fraction of the blocking time elapsed, from 0.0 up to just below 1.0, updated on each tick.
     */
    @XmlTransient
    @Transient
    private final DoubleProperty progressProperty;
    /**
     * True while no confirmation is pending; the worker clears it only when it must wait for one,
     * and setIsFinished(true) releases that wait.
     */
    @XmlTransient
    @Transient
    AtomicBoolean isFinished = new AtomicBoolean(true);
    /**
     * Taken from the Continue on Confirm parameter when the worker runs; a run only ever sets it
     * to true.
     */
    @XmlTransient
    @Transient
    AtomicBoolean isContOnConf = new AtomicBoolean(false);
    @XmlTransient
    @Transient
    private Thread testProgressThread;

    public InstructionStep(){
        super();
        this.testStatus = new SimpleStringProperty();
        this.progressProperty = new SimpleDoubleProperty();

        // The worker and toString look parameters up by these exact names, so renaming one here
        // breaks those lookups.
        addToTestParameters(new DeviceTestParameterText("Instruction", "Please wait..."));
        addToTestParameters(new DeviceTestParameterNumeric("Blocking Time", SI.SECOND, 0, 1000, 10, SI.SECOND));
        addToTestParameters(new DeviceTestParameterBool("Continue on Confirm", true));
        addToTestParameters(new DeviceTestParameterText("Confirm phrase", ""));
    }

    @Override
    public boolean startTest() {
        // Cleared first so that a stop left over from an earlier run does not end this run at
        // once.
        this.isCanceled.set(false);
        // A run ID is generated only when the plan has none yet, so every step of the same plan
        // run records the same ID.
        if(this.getTestplan().getRunID() == 0)
            this.getTestplan().setRunID(ST_Caplink.getTheDAOFactory().generateRunID());
        Thread thread = new Thread(() -> {
            try {
                DeviceTestParameterNumeric timePar = (DeviceTestParameterNumeric) Iterables
                        .tryFind(this.getTestParameters(), parameter -> "Blocking Time".equals(parameter.getParameterName())).orNull();

                DeviceTestParameterBool contOnConf = (DeviceTestParameterBool) Iterables
                        .tryFind(this.getTestParameters(), parameter -> "Continue on Confirm".equals(parameter.getParameterName())).orNull();
                if(contOnConf != null && contOnConf.isVal())
                    isContOnConf.set(true);

                // The cast binds before the multiply, so fractional seconds are dropped: 2.7 s
                // becomes 2 s, i.e. 2000 ms.
                long timeInMs = (long) timePar.getSetValBase() * 1000;
                long passedTime = 0;
                Platform.runLater(() -> this.testStatus.set("Pause..."));
                // Each pass adds a fixed 10 ms rather than measuring real time. For 2000 ms the
                // loop runs 200 times with progress 0.0, 0.005 … 0.995. A time of 0 skips the loop
                // entirely.
                while (!this.isCanceled.get() && passedTime < timeInMs) {

                    // Held in a local so the runLater lambda captures this tick's value.
                    double progress = (double) passedTime / (double) timeInMs;
                    Platform.runLater(() -> this.progressProperty.set(progress));

                    Thread.sleep(10);
                    passedTime += 10;
                }

                if (isContOnConf.get()) {
                    this.isFinished.set(false);
                    // wait until the user confirms via setIsFinished(true), or a stop
                    while (!this.isFinished.get() && !this.isCanceled.get()) {

                    }
                }

                // A stop during the countdown or the confirmation wait gives a failed result,
                // otherwise it is passed. Both carry the run ID and the currentUser attribute of
                // the Shiro session.
                if (this.isCanceled.get()) {
                    setFinalTestResult(
                            new FinalDeviceTestResults(false, this.getTestplan().getRunID(),
                                    SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));
                } else {
                    setFinalTestResult(
                            new FinalDeviceTestResults(true, this.getTestplan().getRunID(),
                                    SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));
                }

            } catch (Exception e) {
                // Any exception, such as a missing Blocking Time parameter or an interrupted
                // sleep, ends the worker with no result recorded.
                e.printStackTrace();
            }
        });

        thread.start();

        // Returns at once; completion shows only through the test status and the stored result.
        return true;
    }

    @Override
    public void setFinalTestResult(FinalDeviceTestResults finalTestResult) {
        // Links the result to this step, keeps it and persists it through the DAO factory; null
        // only clears the stored result and leaves the status unchanged.
        if (null != finalTestResult) {
            Platform.runLater(() -> {
                this.setTestStatus(finalTestResult.getResult() ? "PASSED" : "FAILED");
            });
            finalTestResult.setTestStep(this);
            this.finalTestResult = finalTestResult;
            ST_Caplink.getTheDAOFactory().createObject(finalTestResult);
        } else {
            this.finalTestResult = null;
        }

    }

    @Override
    public SimpleStringProperty getTestStatus() {
        return this.testStatus;
    }

    @Override
    public void setTestStatus(String testStatus) {
        Platform.runLater(() -> this.testStatus.setValue(testStatus));
    }

    @Override
    public DoubleProperty getProgressProperty() {
        return this.progressProperty;
    }

    /**
     * Called from outside the worker to confirm; true ends the worker's wait.
     */
    public void setIsFinished(boolean finished) {
        this.isFinished.set(finished);
    }

    @Override
    public String toString() {
        // Uses the text of the Testname parameter plus " [Inst]" when it is present and non-empty,
        // otherwise the fixed label.
        DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables
                .tryFind(this.getTestParameters(), parameter -> "Testname".equals(parameter.getParameterName())).orNull();
        String name = namePar != null ? namePar.getTextValue() : "";
        if(null != name && !name.isEmpty())
            return name + " [Inst]";
        return "[Instruction]";
    }
}
