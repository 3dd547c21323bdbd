/*
 * Defines a logic test step that holds up a test plan run until a value is entered for a named
 * text field, then records that value as the step's result. The constructor builds five named
 * parameters. startTest runs a worker thread that shows a prompt, spins until setIsFinished(true)
 * is called from another thread, and then passes a passed or failed FinalDeviceTestResults to
 * setFinalTestResult, which stores and persists it. getName, getValue and setValue look up those
 * same parameters by name, so their names must match the ones the constructor creates. Status and
 * progress writes go through Platform.runLater, so bound JavaFX controls change on the application
 * thread.
 */
package com.telratec.st_caplink.testplan.teststeps.logic;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ResourceBundle;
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

@XmlRootElement(name = "textFieldStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "textfieldteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class TextFieldStep extends LogicStep   {

    /**
     * Transient for both XML and JPA, so status and progress exist only at runtime and start empty
     * for a loaded step.
     */
    @XmlTransient
    @Transient
    private final SimpleStringProperty testStatus;

    @XmlTransient
    @Transient
    private final DoubleProperty progressProperty;

    /**
     * Shared between the worker thread in startTest, which waits on it, and whoever calls
     * setIsFinished, which releases it; AtomicBoolean makes that write visible across threads.
     */
    @XmlTransient
    @Transient
    AtomicBoolean isFinished = new AtomicBoolean(false);
    // languags detail
    @XmlTransient
    @Transient
    ResourceBundle translation;

    @XmlTransient
    @Transient
    private int inputBeginning;

    @XmlTransient
    @Transient
    private int inputEnding;

    /**
     * Reads the resource bundle from the ExecutedTestStepView on every construction, so that view
     * must already exist in SceneFactorySingleton whenever a step is created, including by JPA or
     * JAXB through this no-arg constructor.
     */
    public TextFieldStep() {
        super();
        //use static method of the SceneFactorySingleton class to get the current resource bundle for i18n
        translation = SceneFactorySingleton.getInstance().getView("ExecutedTestStepView").getResourceBundle();
        this.testStatus = new SimpleStringProperty();
        this.progressProperty = new SimpleDoubleProperty();
        //create the Name parameter
        DeviceTestParameterText channelNameParameter = new DeviceTestParameterText("Name", "");
        addToTestParameters(channelNameParameter);
        DeviceTestParameterBool useForListName = new DeviceTestParameterBool("Use defined value", false);
        addToTestParameters(useForListName);

        // Bounded between 0.0 and 255.0 with a step of 1.0.
        DeviceTestParameterNumeric textLength = new DeviceTestParameterNumeric("Minimal Length" , null, 0.0, 255.0, 1.0, null);
        addToTestParameters(textLength);

        // Holds the entered text: startTest records it as the passed result's value, and
        // getValue/setValue read and write it.
        DeviceTestParameterText listValue = new DeviceTestParameterText("Value", "");
        addToTestParameters(listValue);
        //create check box "Check if value already used"
        DeviceTestParameterBool checkValueUsed = new DeviceTestParameterBool("Check if value already used", false);
        addToTestParameters(checkValueUsed);

    }

    @Override
    public SimpleStringProperty getTestStatus() {

        return testStatus;
    }

  
    /**
     * Queues the write on the JavaFX application thread, so the property may still hold the old
     * text when this method returns.
     */
    @Override
    public void setTestStatus(String testStatus) { Platform.runLater(() ->
        this.testStatus.setValue(testStatus));
    }

    @Override
    public DoubleProperty getProgressProperty() {
        return progressProperty;
    }



    /**
     * Returns true at once; the outcome arrives later, from the worker thread, through
     * setFinalTestResult.
     */
    @Override
    public boolean startTest() {

        // A run ID of 0 means the test plan has none yet; it is generated before the thread
        // starts, so the result of this run carries it.
        if ( getTestplan().getRunID() == 0) {
            getTestplan().setRunID(ST_Caplink.getTheDAOFactory().generateRunID());
        }

        new Thread(() ->  {
            // Clears a cancel left over from earlier, so only a cancel set while this run waits
            // counts.
            isCanceled.set(false);
            try {
                DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> "Name".equals(deviceParameter.getParameterName())).orNull();
                // The bundle key is the prompt prefix itself; for a Name of "Serial" the status
                // becomes the translated prefix followed by "Serial...".
                Platform.runLater(() -> testStatus.set(translation.getString("Please enter value for ")+ name.getTextValue() + "..."));
                // Spins until another thread calls setIsFinished(true); isCanceled is read only
                // after the loop, so a cancel also needs isFinished to be set.
                while (!isFinished.get()) {}
                //set progress to 100%
                Platform.runLater(() -> progressProperty.set(1));
                DeviceTestParameterText value = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> "Value".equals(deviceParameter.getParameterName())).orNull();
                // A cancelled run fails with no value; otherwise the Value text passes, along with
                // the run ID and the currentUser attribute of the Shiro session.
                if(isCanceled.get())
                    setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(), SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));

                else
                    setFinalTestResult(new FinalDeviceTestResults(true, getTestplan().getRunID(), value.getTextValue(), SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));
        }
            catch (Exception e) {
                // Any exception thrown in the try block, for example when there is no Value
                // parameter, records a failed result instead.
                setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(), SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString()));
                e.printStackTrace();
                    }
                    // Reset after both outcomes, so the next startTest waits again and starts from
                    // zero progress.
                    isFinished.set(false);
                    isCanceled.set(false);
                    Platform.runLater(() -> progressProperty.set(0));

                }).start();


        return true;
    }


    /**
     * Sets PASSED or FAILED as status, links the result to this step and persists it through the
     * DAO factory; null only clears the stored result, without persisting anything or changing the
     * status.
     */
    @Override
    public void setFinalTestResult(FinalDeviceTestResults finalTestResult) {
        if(null != finalTestResult ) {
            Platform.runLater(() ->setTestStatus(finalTestResult.getResult() ?  "PASSED":"FAILED"));

            finalTestResult.setTestStep(this);
            this.finalTestResult= finalTestResult;
            ST_Caplink.getTheDAOFactory().createObject(finalTestResult);
        }else this.finalTestResult = null;

    }


    public void setIsFinished(boolean finished) {
        isFinished.set(finished);

    }

    /**
     * Searches the parameters on every call and takes the first one named Value; if there is none,
     * orNull gives null and the call throws NullPointerException.
     */
    public String getValue(){
        DeviceTestParameterText val = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> "Value".equals(deviceParameter.getParameterName())).orNull();
        return val.getTextValue();
    }
    public void setValue(String value){
        DeviceTestParameterText val = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> "Value".equals(deviceParameter.getParameterName())).orNull();
        val.setTextValue(value);
    }

    public String getName(){
        DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> "Name".equals(deviceParameter.getParameterName())).orNull();
        return name.getTextValue();
    }

    /**
     * Text for display: a Name of "Voltage" gives "Voltage [Text]", while a missing or empty Name
     * gives "[Text Field]".
     */
    public String toString(){
        DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> "Name".equals(deviceParameter.getParameterName())).orNull();
        String name = namePar != null? namePar.getTextValue():"";
        if(null != name && !name.isEmpty())
            return name + " [Text]";
        else return "[Text Field]";
    }


}
