/*
 * Repeats a test plan, optionally in batches. startTest starts a daemon thread that shows a prompt
 * for the batch size and sleeps in 10 ms steps until setIsFinished(true) is called. It then
 * records a passed result, or a failed one if isCanceled was set meanwhile, and resets its flags
 * and progress so the step can run again. setBatchSize, getBatchSize, isBatchTest and
 * isResetFieldsInBatch read and write the parameters added in the constructor. wasZeroAtStart
 * reports whether a batch size was ever set while the stored size was zero.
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

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.shiro.SecurityUtils;

@XmlRootElement(name = "repeatTestPlan")
@XmlAccessorType(XmlAccessType.FIELD)
@SuppressWarnings("serial")
@Entity
@Table(name = "repeattestplanstep")
@PrimaryKeyJoinColumn(name="step_id")
public class RepeatTestPlan extends LogicStep {

    @XmlTransient
    @Transient
    private final SimpleStringProperty testStatus;
    @XmlTransient
    @Transient
    private final DoubleProperty progressProperty;
    /**
     * Starts false, unlike in the pause steps: the worker waits until it becomes true and sets it
     * back to false when done.
     */
    @XmlTransient
    @Transient
    AtomicBoolean isFinished = new AtomicBoolean(false);
    /**
     * Latched by setBatchSize when the size it replaces is 0.0; no method here clears it.
     */
    @XmlTransient
    @Transient
    AtomicBoolean wasZero = new AtomicBoolean(false);

    public RepeatTestPlan() {
        super();
        this.testStatus = new SimpleStringProperty();
        this.progressProperty = new SimpleDoubleProperty();

        addToTestParameters(new DeviceTestParameterBool("Batch testing", false));
        addToTestParameters(new DeviceTestParameterNumeric("Batch size", null, 0.0, 10000.0, 0.0, null));
        addToTestParameters(new DeviceTestParameterBool("Reset Fields in Batch", false));
        addToTestParameters(new DeviceTestParameterBool("Not all passed warning", true));
    }

    @Override
    public SimpleStringProperty getTestStatus() {
        return this.testStatus;
    }

    @Override
    public void setTestStatus(final String testStatus) {
        Platform.runLater(() -> this.testStatus.setValue(testStatus));
    }

    @Override
    public DoubleProperty getProgressProperty() {
        return this.progressProperty;
    }

    @Override
    public boolean startTest() {
        if(this.getTestplan().getRunID() == 0)
            this.getTestplan().setRunID(ST_Caplink.getTheDAOFactory().generateRunID());
        Thread enterBatchSizeThread = new Thread(() -> {
            // Cleared inside the worker, so a stop that arrives before the thread runs is
            // discarded.
            isCanceled.set(false);
            try {
                Platform.runLater(() -> this.testStatus.set("Please enter batch size..."));
                // Only setIsFinished(true) ends this wait; isCanceled is read afterwards just to
                // choose the result.
                while (!this.isFinished.get()) {
                    Thread.sleep(10);
                }
                // Progress goes straight to full when the wait ends; there are no intermediate
                // values.
                Platform.runLater(() -> this.progressProperty.set(1));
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
                e.printStackTrace();
            }
            // These resets run after any outcome, including an exception, so a later startTest
            // waits again from zero progress.
            this.isFinished.set(false);
            this.isCanceled.set(false);
            Platform.runLater(() -> progressProperty.set(0.0));
        });
        // Daemon, so a thread still waiting for a batch size does not keep the JVM alive at exit.
        enterBatchSizeThread.setDaemon(true);
        enterBatchSizeThread.start();
        return true;
    }

    public int getBatchSize(){
        // The cast truncates toward zero, so a stored 12.9 returns 12; a missing Batch size
        // parameter throws NullPointerException from requireNonNull.
        return (int) ((DeviceTestParameterNumeric) Objects.requireNonNull(Iterables
                .tryFind(this.getTestParameters(), parameter -> {
                    assert parameter != null;
                    return "Batch size".equals(parameter.getParameterName());
                }).orNull())).getSetValBase();
    }

    public boolean isResetFieldsInBatch(){
        boolean isReset = true;
        try{
            isReset = ((DeviceTestParameterBool) Objects.requireNonNull(Iterables
                        .tryFind(this.getTestParameters(), parameter -> {
                            assert parameter != null;
                            return "Reset Fields in Batch".equals(parameter.getParameterName());
                        }).orNull())).isVal();
        }catch (Exception ex){
            // parameter missing: keep the default of true
        }
        return isReset;
    }

    public void setBatchSize(final String sizeStr){
        // A non-numeric string throws NumberFormatException here, before any parameter is touched.
        double size = Double.parseDouble(sizeStr);
        DeviceTestParameterNumeric batchSize = (DeviceTestParameterNumeric) Iterables
                .tryFind(this.getTestParameters(), parameter -> "Batch size".equals(parameter.getParameterName())).orNull();

        // Recreates the parameter with the same arguments as the constructor if it has been
        // removed.
        if(batchSize == null) {
            batchSize = new DeviceTestParameterNumeric("Batch size", null, 0.0, 10000.0, 0.0, null);
            this.addToTestParameters(batchSize);
        }

        // Compares the old value before overwriting it: setting 5 over 0.0 latches wasZero, and a
        // later change from 5 to 8 leaves it as it was.
        if(batchSize.getSetValBase() == 0.0)
            this.wasZero.set(true);

        batchSize.setSetVal(size);
    }

    public void setIsFinished(final boolean isFinished){
        this.isFinished.set(isFinished);
    }

    public boolean wasZeroAtStart(){
        return this.wasZero.get();
    }

    public boolean isBatchTest(){
        // Throws NullPointerException if Batch testing is missing, whereas isResetFieldsInBatch
        // falls back to true.
        return ((DeviceTestParameterBool) Objects.requireNonNull(Iterables
                .tryFind(this.getTestParameters(), parameter -> {
                    assert parameter != null;
                    return "Batch testing".equals(parameter.getParameterName());
                }).orNull())).isVal();
    }

    @Override
    public void setFinalTestResult(final FinalDeviceTestResults finalTestResult) {
        // Links the result to this step, keeps it, persists it and shows PASSED or FAILED; null
        // only clears the stored result.
        if (null != finalTestResult) {
            Platform.runLater(() -> this.setTestStatus(finalTestResult.getResult() ? "PASSED" : "FAILED"));
            finalTestResult.setTestStep(this);
            this.finalTestResult = finalTestResult;
            ST_Caplink.getTheDAOFactory().createObject(finalTestResult);
        } else {
            this.finalTestResult = null;
        }
    }

    @Override
    public String toString() {
        // Uses the Testname text plus " [Repeat]" when present and non-empty, otherwise "[Repeat
        // Testplan]".
        DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables
                .tryFind(this.getTestParameters(), parameter -> "Testname".equals(parameter.getParameterName())).orNull();
        String name = namePar != null ? namePar.getTextValue() : "";
        if(null != name && !name.isEmpty())
            return name + " [Repeat]";
        return "[Repeat Testplan]";
    }
}
