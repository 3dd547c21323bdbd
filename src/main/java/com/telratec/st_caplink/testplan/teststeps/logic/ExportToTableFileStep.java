/*
 * Runs as a test-plan step that writes results to a CSV or XLSX file through
 * TableToFileExportTools, passing it this step, the plan and the plan's run ID. The constructor
 * registers folder, file name, file type, and prefix and suffix parameters. updateTextFieldSteps
 * refills the prefix and suffix choices with "-" followed by the labels of the plan's
 * text-field-like steps. Results are recorded as in the PDF step: the result is stored and
 * persisted, and PASSED or FAILED is queued onto the JavaFX thread.
 */
package com.telratec.st_caplink.testplan.teststeps.logic;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.utils.TableToFileExportTools;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@XmlRootElement(name = "exportToTableFileStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "tablefileexportstep")
@PrimaryKeyJoinColumn(name = "step_id")
public class ExportToTableFileStep extends LogicStep {

    public ExportToTableFileStep() {
        super();
        this.addToTestParameters(new DeviceTestParameterOpenFolderPath("Export Path", "c:/temp"));
        this.addToTestParameters(new DeviceTestParameterText("File Name", "_results_"));

        // The choices are CSV and XLSX, with CSV as the default; this list comes straight from
        // Arrays.asList and so is fixed-size, not an ArrayList.
        this.addToTestParameters(new DeviceTestParameterList("File Type", Arrays.asList("CSV", "XLSX"), "CSV", true));

        // Both start with "-" as their only choice until updateTextFieldSteps supplies the plan's
        // step labels.
        DeviceTestParameterList textFieldSteps_prefix = new DeviceTestParameterList("File Name Prefix", new ArrayList(Arrays.asList("-")), "-", false);
        DeviceTestParameterList textFieldSteps_suffix = new DeviceTestParameterList("File Name Suffix", new ArrayList(Arrays.asList("-")), "-", false);

        textFieldSteps_prefix.setTestStep(this);
        textFieldSteps_suffix.setTestStep(this);

        this.addAllToTestParameters(Arrays.asList(textFieldSteps_prefix, textFieldSteps_suffix));
    }

    public void updateTextFieldSteps(TestPlan testPlan) {
        if (testPlan == null) {
            return;
        }
        ArrayList allTextFieldSteps = new ArrayList();
        // Keeps "-" as the first choice after a refresh; a plan with one EnterDUTId step gives the
        // list "-" followed by that step's label.
        allTextFieldSteps.add("-");
        for (TestStep step : testPlan) {
            if (step instanceof TextFieldStep || step instanceof GeneratedTextFieldStep || step instanceof EnterDUTId) {
                allTextFieldSteps.add(step.toString());
            }
        }
        // If either lookup or set throws, for example NullPointerException from orNull or
        // ClassCastException from the cast, the trace is printed and a parameter named "Prefix" is
        // tried for the prefix only; the suffix is not retried.
        try {
            DeviceTestParameterList textFieldStepsPrefix = (DeviceTestParameterList) Iterables.tryFind(
                    this.getTestParameters(),
                    parameter -> "File Name Prefix".equals(parameter.getParameterName())).orNull();
            textFieldStepsPrefix.setChooseableVals(allTextFieldSteps);

            DeviceTestParameterList textFieldStepsSuffix = (DeviceTestParameterList) Iterables.tryFind(
                    this.getTestParameters(),
                    parameter -> "File Name Suffix".equals(parameter.getParameterName())).orNull();
            textFieldStepsSuffix.setChooseableVals(allTextFieldSteps);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                DeviceTestParameterList textFieldStepsPrefix = (DeviceTestParameterList) Iterables.tryFind(
                        this.getTestParameters(),
                        parameter -> "Prefix".equals(parameter.getParameterName())).orNull();
                textFieldStepsPrefix.setChooseableVals(allTextFieldSteps);
            } catch (Exception e1) {
                // A failing fallback is only printed, and the method returns normally with the
                // choices it could not set left unchanged.
                e1.printStackTrace();
            }
        }
    }


    /**
     * Marked transient for JAXB and JPA, so status and progress are runtime-only and are not
     * serialized or stored.
     */
    @XmlTransient
    @Transient
    private final SimpleStringProperty testStatus = new SimpleStringProperty();
    @XmlTransient
    @Transient
    private final DoubleProperty progressProperty = new SimpleDoubleProperty();

    @Override
    public void setFinalTestResult(FinalDeviceTestResults finalTestResult) {
        if (null != finalTestResult) {
            // The queued task reads the argument, so it shows this result whenever it runs on the
            // FX thread.
            Platform.runLater(() -> this.setTestStatus(finalTestResult.getResult() ? "PASSED" : "FAILED"));
            // Links the result to this step, stores it, then persists it through the DAO factory;
            // a null argument only clears the field.
            finalTestResult.setTestStep(this);
            this.finalTestResult = finalTestResult;
            ST_Caplink.getTheDAOFactory().createObject(finalTestResult);
        } else {
            this.finalTestResult = null;
        }
    }

    @Override
    public SimpleStringProperty getTestStatus() {
        return testStatus;
    }

    @Override
    public void setTestStatus(String testStatus) {
        // Queued to the JavaFX thread, so the property changes after this method returns.
        Platform.runLater(() -> this.testStatus.setValue(testStatus));
    }

    @Override
    public DoubleProperty getProgressProperty() {
        return progressProperty;
    }

    @Override
    public boolean startTest() {
        try {
            // A true return records PASSED; a false return or any exception records FAILED and
            // shows a notification, and the returned boolean always mirrors the recorded result.
            if (TableToFileExportTools.createFile(this, this.getTestplan(), getTestplan().getRunID())) {
                this.setFinalTestResult(new FinalDeviceTestResults(true, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
                return true;
            } else {
                this.setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
                Platform.runLater(() -> SceneFactorySingleton.getInstance().showErrorNotification("Error exporting to table file. Please check if the path exists, if it is writable, and if the file is not currently open in another program.", false));
                return false;
            }
        } catch (Exception e) {
            this.setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
            // If the exception carries no message, the text ends in "null".
            Platform.runLater(() -> SceneFactorySingleton.getInstance().showErrorNotification("Exception during table file export: " + e.getMessage(), false));
            return false;
        }
    }

    @Override
    public String toString() {
        // Looks up a "Name" parameter; the assert runs only when assertions are enabled. For
        // example, "Results" gives "Results [TableFile]", while a missing parameter or an empty
        // value gives "[TableFile]".
        DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(
                this.getTestParameters(),
                parameter -> {
                    assert parameter != null;
                    return "Name".equals(parameter.getParameterName());
                }).orNull();
        String name = namePar != null ? namePar.getTextValue() : "";
        if (null != name && !name.isEmpty()) {
            return name + " [TableFile]";
        } else {
            return "[TableFile]";
        }
    }
}
