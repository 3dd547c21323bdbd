/*
 * Runs as a test-plan step that exports the plan to PDF through PDFTools, unless its Mode
 * parameter is Batch, in which case it records a pass without writing anything. The constructor
 * registers the export parameters: mode, header and footer images, folder, file name, and prefix
 * and suffix choices. updateTextFieldSteps later fills the prefix and suffix choices from the
 * plan's text-field-like steps. startTest chooses the branch, and setFinalTestResult stores and
 * persists the outcome and queues the PASSED or FAILED status onto the JavaFX thread.
 */
package com.telratec.st_caplink.testplan.teststeps.logic;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFilePath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.utils.FileExplorerUitls;
import com.telratec.st_caplink.utils.PDFTools;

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

@XmlRootElement(name = "exportToPDFStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "pdfexportstep")
@PrimaryKeyJoinColumn(name = "step_id")
public class ExportToPDFStep extends LogicStep {

    public ExportToPDFStep() {
        super();

        // The choices are Testplan and Batch, with Testplan as the default; getModeValue later
        // reads the chosen value back by the name "Mode".
        this.addToTestParameters(new DeviceTestParameterList("Mode", new ArrayList(Arrays.asList("Testplan","Batch")),"Testplan"));

        this.addToTestParameters(new DeviceTestParameterOpenFilePath("Header image", "C:\\ProgramData\\ExampleCorp\\ST®EOL\\img\\header.jpg", FileExplorerUitls.FILETYPES.Image.name()));
        this.addToTestParameters(new DeviceTestParameterOpenFilePath("Footer image", "C:\\ProgramData\\ExampleCorp\\ST®EOL\\img\\footer.jpg", FileExplorerUitls.FILETYPES.Image.name()));

        this.addToTestParameters(new DeviceTestParameterOpenFolderPath("Export Path", "c:/temp"));
        this.addToTestParameters(new DeviceTestParameterText("File Name", "_protocol"));

        // Prefix and suffix start with "-" as their only choice until updateTextFieldSteps
        // replaces the list; each list is given this step through setTestStep.
        DeviceTestParameterList textFieldStepsPrefix = new DeviceTestParameterList("File Name Prefix", new ArrayList(Arrays.asList("-")), "-", false);
        textFieldStepsPrefix.setTestStep(this);
        DeviceTestParameterList textFieldStepsSuffix = new DeviceTestParameterList("File Name Suffix", new ArrayList(Arrays.asList("-")), "-", false);
        textFieldStepsSuffix.setTestStep(this);
        this.addAllToTestParameters(Arrays.asList(textFieldStepsPrefix, textFieldStepsSuffix));
    }

    public void updateTextFieldSteps(TestPlan testPlan) {
        if (testPlan == null) {
            return;
        }
        // Collects the toString labels of every TextFieldStep, GeneratedTextFieldStep and
        // EnterDUTId in plan order; a plan with two such steps gives a two-entry list. No "-"
        // entry is added, so after a refresh the choices hold only step labels.
        ArrayList allTextFieldSteps = new ArrayList();

        for (TestStep step : testPlan) {
            if (step instanceof TextFieldStep || step instanceof GeneratedTextFieldStep || step instanceof EnterDUTId) {
                allTextFieldSteps.add(step.toString());
            }
        }

        // This relies on the parameter the constructor added; if none matches, orNull gives null
        // and setChooseableVals throws NullPointerException.
        DeviceTestParameterList textFieldStepsPrefix = (DeviceTestParameterList) Iterables.tryFind(
                this.getTestParameters(),
                parameter -> "File Name Prefix".equals(parameter.getParameterName())).orNull();
        textFieldStepsPrefix.setChooseableVals(allTextFieldSteps);

        DeviceTestParameterList textFieldStepsSuffix = (DeviceTestParameterList) Iterables.tryFind(
                this.getTestParameters(),
                parameter -> "File Name Suffix".equals(parameter.getParameterName())).orNull();
        // The suffix gets the same list instance as the prefix, so both parameters share one list
        // object.
        textFieldStepsSuffix.setChooseableVals(allTextFieldSteps);
    }


    /**
     * Marked transient for both JAXB and JPA, so status and progress exist only at runtime and are
     * neither serialized nor stored.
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
            // Links the result back to this step before storing it and persisting it through the
            // DAO factory.
            finalTestResult.setTestStep(this);
            this.finalTestResult = finalTestResult;
            ST_Caplink.getTheDAOFactory().createObject(finalTestResult);
        } else {
            // A null clears the stored result without changing the displayed status or persisting
            // anything.
            this.finalTestResult = null;
        }
    }

    @Override
    public SimpleStringProperty getTestStatus() {
        return testStatus;
    }

    @Override
    public void setTestStatus(String testStatus) {
        // The property change is queued to the JavaFX thread, so callers on worker threads may use
        // this method; the value changes later, not when this method returns.
        Platform.runLater(() -> this.testStatus.setValue(testStatus));
    }

    @Override
    public DoubleProperty getProgressProperty() {
        return progressProperty;
    }

    public String getModeValue() {
        Optional<DeviceTestParameter> modeParamOpt = Iterables.tryFind(this.getTestParameters(),
                p -> "Mode".equals(p.getParameterName()));
        // Falls back to "Testplan" when no Mode parameter exists, so such a step takes the PDF
        // export branch.
        return modeParamOpt.isPresent() ? ((DeviceTestParameterList) modeParamOpt.get()).getChosenVal() : "Testplan";
    }

    @Override
    public boolean startTest() {
        String mode = getModeValue();
        // Batch records a passing result without calling PDFTools.
        if ("Batch".equals(mode)) {
            this.setFinalTestResult(new FinalDeviceTestResults(true, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
            return true;
        } else {
            try {
                // A false return and a thrown exception both record a FAILED result and show an
                // error notification on the JavaFX thread; the returned boolean always matches the
                // recorded result.
                if (PDFTools.createPDF(this.getTestplan(), false)) {
                    this.setFinalTestResult(new FinalDeviceTestResults(true, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
                    return true;
                } else {
                    this.setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
                    Platform.runLater(() -> SceneFactorySingleton.getInstance().showErrorNotification("Error exporting PDF. Please check if the path exists, if it is writable, and if all required resources (e.g. header image) are available.", false));
                    return false;
                }
            } catch (Exception e) {
                this.setFinalTestResult(new FinalDeviceTestResults(false, getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
                // If the exception carries no message, getMessage returns null and the text ends
                // in "null".
                Platform.runLater(() -> SceneFactorySingleton.getInstance().showErrorNotification("Exception during PDF export: " + e.getMessage(), false));
                return false;
            }
        }
    }

    @Override
    public String toString() {
        // The label comes from a "Testname" parameter; for example, the value "Export" gives
        // "Export [PDF]", while a missing parameter or an empty value gives "[PDF]".
        DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(
                this.getTestParameters(),
                parameter -> "Testname".equals(parameter.getParameterName())).orNull();
        String name = namePar != null ? namePar.getTextValue() : "";
        if (null != name && !name.isEmpty()) {
            return name + " [PDF]";
        } else {
            return "[PDF]";
        }
    }
}
