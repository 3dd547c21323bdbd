/*
 * Pauses a test plan for the number of seconds in the Time parameter. startTest starts a worker
 * thread that counts down in 10 ms ticks and publishes progress. If Continue on Confirm is enabled
 * (it is off by default), the worker then waits for setIsFinished(true) or stopTest. It records a
 * passed result, or a failed one if isCanceled was set, via setFinalTestResult, which persists the
 * result and shows PASSED or FAILED. Status and progress are changed only through
 * Platform.runLater so the UI observes them on the JavaFX thread.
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

@XmlRootElement(name = "pauseStep")
@XmlAccessorType(XmlAccessType.FIELD)
@SuppressWarnings("serial")
@Entity
@Table(name = "pauseteststep")
@PrimaryKeyJoinColumn(name="step_id")
public class PauseStep extends LogicStep {

    /**
     * Status text bound to the UI; like the other transient fields it is neither persisted nor
     * written to XML.
     */
    @XmlTransient
    @Transient
    private final SimpleStringProperty testStatus;
    /**
     * Elapsed share of the pause, from 0.0 up to just below 1.0.
     */
    @XmlTransient
    @Transient
    private final DoubleProperty progressProperty;
    /**
     * Stays true unless a confirmation is needed; the worker then sets it false and waits until
     * setIsFinished(true) restores it.
     */
    @XmlTransient
    @Transient
    AtomicBoolean isFinished = new AtomicBoolean(true);
    /**
     * Set from the Continue on Confirm parameter when the worker starts; a run never sets it back
     * to false.
     */
    @XmlTransient
    @Transient
    AtomicBoolean isContOnConf = new AtomicBoolean(false);
    @XmlTransient
    @Transient
    private Thread testProgressThread;

    public PauseStep(){
        super();
        this.testStatus = new SimpleStringProperty();
        this.progressProperty = new SimpleDoubleProperty();

        // startTest finds these parameters by name, so their names must match the lookups there.
        addToTestParameters(new DeviceTestParameterNumeric("Time", SI.SECOND, 0, 1000, 10, SI.SECOND));
        addToTestParameters(new DeviceTestParameterBool("Continue on Confirm", false));
        addToTestParameters(new DeviceTestParameterText("Confirm phrase", ""));
    }

    @Override
    public boolean startTest() {
        // Reset so that a stop from a previous run does not end this pause immediately.
        this.isCanceled.set(false);
        // Generates a run ID only if the plan has none, so all steps in one run share it.
        if(this.getTestplan().getRunID() == 0)
            this.getTestplan().setRunID(ST_Caplink.getTheDAOFactory().generateRunID());
        Thread thread = new Thread(() -> {
            try {
                DeviceTestParameterNumeric timePar = (DeviceTestParameterNumeric) Iterables
                        .tryFind(this.getTestParameters(), parameter -> "Time".equals(parameter.getParameterName())).orNull();

                DeviceTestParameterBool contOnConf = (DeviceTestParameterBool) Iterables
                        .tryFind(this.getTestParameters(), parameter -> "Continue on Confirm".equals(parameter.getParameterName())).orNull();
                if(contOnConf != null && contOnConf.isVal())
                    isContOnConf.set(true);

                // The seconds value is truncated before scaling: 0.5 s gives 0 ms and skips the
                // wait, and 3.9 s gives 3000 ms.
                long timeInMs = (long) timePar.getSetValBase() * 1000;
                long passedTime = 0;
                Platform.runLater(() -> this.testStatus.set("Pause..."));
                // Counts in fixed 10 ms steps instead of reading a clock; for 3000 ms that is 300
                // passes, with the last progress value 0.99667.
                while (!this.isCanceled.get() && passedTime < timeInMs) {

                    // A local copy, so each runLater lambda captures its own tick's value.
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

                // Canceled during the countdown or the wait means a failed result, otherwise
                // passed. Each result carries the run ID and the session's currentUser attribute.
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
                // An exception, such as a missing Time parameter or an interrupted sleep, stops
                // the worker before any result is stored.
                e.printStackTrace();
            }
        });

        thread.start();

        // The pause runs on its own thread, so the caller gets true immediately.
        return true;
    }

    @Override
    public void setFinalTestResult(FinalDeviceTestResults finalTestResult) {
        // Links the result to this step, keeps it and persists it; passing null only drops the
        // stored result.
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
    public void setTestStatus(String testStatus) {
        Platform.runLater(() -> this.testStatus.setValue(testStatus));
    }

    @Override
    public SimpleStringProperty getTestStatus() {
        return this.testStatus;
    }

    @Override
    public DoubleProperty getProgressProperty() {
        return this.progressProperty;
    }

    /**
     * Confirms the pause from outside the worker; true ends the wait.
     */
    public void setIsFinished(boolean finished) {
        this.isFinished.set(finished);
    }

    @Override
    public String toString() {
        // Uses the Testname text with " [P]" when it exists and is non-empty, otherwise "[Pause]".
        DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables
                .tryFind(this.getTestParameters(), parameter -> "Testname".equals(parameter.getParameterName())).orNull();
        String name = namePar != null ? namePar.getTextValue() : "";
        if(null != name && !name.isEmpty())
            return name + " [P]";
        return "[Pause]";
    }
}
