/*
 * Writes a TestPlan with its steps and parameters to an XML file and reads one back, using one
 * JAXB context built once when the class loads. Export hands the plan straight to a formatted
 * marshaller. Import parses the file through a StAX reader with DTD support and external entities
 * turned off, and unmarshals the root as a TestPlan. It then walks the steps in ascending ord_ind
 * order, adding each to the plan with addLast and restoring the owner references of the step, its
 * parameters and their nested values. Both methods rely on the static context having been created
 * successfully.
 */
package com.telratec.st_caplink.utils;

import com.telratec.st_caplink.spi.parameter.ChooseAbleVal;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBits;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.ParameterCheckListOfTestSteps;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplate;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplateVariable;
import com.telratec.st_caplink.spi.parameter.TestStepSelectedReference;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFilePath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTestSorter;
import com.telratec.st_caplink.testplan.teststeps.device.ChargeCapacitor;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.Discharge;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.HighVoltageTest;
import com.telratec.st_caplink.testplan.teststeps.device.ImpedanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationCurrentLeakageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceWithDCModeTest;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutput;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutputResult;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.SetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.TanDTest;
import com.telratec.st_caplink.testplan.teststeps.device.TurnRatioTest;
import com.telratec.st_caplink.testplan.teststeps.device.VoltageCurveTest;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForDeviceEventStep;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForStartSignal;
import com.telratec.st_caplink.testplan.teststeps.logic.ConditionalGoToStep;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToPDFStep;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.LogicStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utility class for exporting and importing TestPlan objects to/from XML files
 * using Jakarta XML Binding (JAXB).
 */
public class TestPlanXmlUtil {

    /**
     * Shared by both public methods, because a JAXBContext may be used from several threads; the
     * Marshaller and Unmarshaller made from it are created per call, since those objects are not
     * meant to be shared between threads.
     */
    private static JAXBContext jaxbContext;

    static {
        // JAXB binds only the classes it can reach from those passed in, so each concrete step and
        // parameter subclass held through a TestStep or DeviceTestParameter reference is listed; a
        // subclass left out could not be written or read back as its own type.
        try {
            // Initialize JAXBContext with all necessary classes
            jaxbContext = JAXBContext.newInstance(
                    TestPlan.class,
                    TestStep.class,
                    DeviceTestParameter.class,
                    ChooseAbleVal.class,
                    TestStepSelectedReference.class,
                    ParameterLabelTemplate.class,
                    ParameterLabelTemplateVariable.class,
                    // Derived TestStep classes
                    CapacityTest.class,
                    CapacityTestSorter.class,
                    ChargeCapacitor.class,
                    Correction.class,
                    DeviceTestStep.class,
                    Discharge.class,
                    ESRTest.class,
                    HighVoltageTest.class,
                    ImpedanceTest.class,
                    InductanceTest.class,
                    InsulationCurrentLeakageTest.class,
                    InsulationResistanceTest.class,
                    InsulationResistanceWithDCModeTest.class,
                    PrintLabelStep.class,
                    ResetSorterStep.class,
                    ResistanceTest.class,
                    SetDigitalOutput.class,
                    SetDigitalOutputResult.class,
                    SetRelaisMatrix.class,
                    SetSorterStep.class,
                    TanDTest.class,
                    TurnRatioTest.class,
                    VoltageCurveTest.class,
                    WaitForDeviceEventStep.class,
                    WaitForStartSignal.class,
                    ConditionalGoToStep.class,
                    EnterDUTId.class,
                    ExportToPDFStep.class,
                    ExportToTableFileStep.class,
                    GeneratedTextFieldStep.class,
                    InstructionStep.class,
                    LogicStep.class,
                    PauseStep.class,
                    RepeatTestPlan.class,
                    TextFieldStep.class,
                    // Derived DeviceTestParameter classes
                    DeviceTestParameterBits.class,
                    DeviceTestParameterBool.class,
                    DeviceTestParameterChannelSelect.class,
                    DeviceTestParameterList.class,
                    DeviceTestParameterNumeric.class,
                    DeviceTestParameterText.class,
                    DeviceTestParameterOpenFilePath.class,
                    DeviceTestParameterOpenFolderPath.class
            );
        } catch (JAXBException e) {
            // On failure the error is only printed and jaxbContext stays null, so a later export
            // or import throws NullPointerException at createMarshaller or createUnmarshaller
            // instead of a JAXBException.
            e.printStackTrace();
        }
    }

    /**
     * Exports the complete TestPlan (including all steps and their parameters)
     * to an XML file.
     *
     * @param testPlan   The TestPlan object to be exported
     * @param outputFile The target file where the XML will be saved
     * @throws JAXBException If any error occurs during the marshalling process
     */
    public static void exportTestPlanToXml(TestPlan testPlan, File outputFile) throws JAXBException {
        // A fresh marshaller per call keeps the formatting property from carrying over between
        // exports.
        Marshaller marshaller = jaxbContext.createMarshaller();

        // Format the XML to be human-readable
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        // Marshall the object to the output file
        marshaller.marshal(testPlan, outputFile);
    }

    /**
     * Reads a TestPlan object from an XML file.
     *
     * @param inputFile The source XML file
     * @return The recreated TestPlan object
     * @throws JAXBException If any error occurs during the unmarshalling process
     */
    public static TestPlan importTestPlanFromXml(File inputFile) throws JAXBException {
        // Created per call, like the marshaller in the export method.
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

        // Parse without DTDs or external entities
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // DTD processing is turned off, so DOCTYPE declarations in the input are not used to
        // define or expand entities.
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // External entities are refused as well, so parsing reads nothing beyond the given file.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        // Unmarshall the object from the input file
        TestPlan importedPlan;
        // The try-with-resources closes the file stream on both success and error.
        try (InputStream in = new FileInputStream(inputFile)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(in);
            // unmarshal returns Object, so a file whose root element maps to another bound class
            // fails this cast with a ClassCastException, which the catch below does not wrap.
            importedPlan = (TestPlan) unmarshaller.unmarshal(reader);
            // Closing a StAX reader does not close its underlying stream, which the
            // try-with-resources closes afterwards.
            reader.close();
        } catch (IOException | XMLStreamException e) {
            // IO and stream-parsing errors are wrapped so callers handle only JAXBException; a
            // JAXBException thrown by unmarshal itself passes through unchanged.
            throw new JAXBException(e);
        }

        // Re-establish relationships for the unmarshalled objects
        if (importedPlan != null && importedPlan.getStepsInternal() != null) {
            // The plan's step structure is rebuilt from getStepsInternal(), so the final order
            // follows ord_ind rather than the element order in the XML.
            importedPlan.clear();
            // Steps are sorted by ascending getOrd_ind; for example, steps stored with ord_ind 3,
            // 1, 2 are added as 1, 2, 3. Because sorted() buffers the whole sequential stream
            // before forEach runs, every step is read before the first addLast.
            importedPlan.getStepsInternal().stream()
                    .sorted(Comparator.comparing(TestStep::getOrd_ind))
                    .forEach(step -> {
                        importedPlan.addLast(step);
                        // Relations are set right after each step is added, so a step already sits
                        // in the plan when its parameters are linked.
                        reestablishTestStepRelations(step, importedPlan);
                    });
        }

        // When the plan or its step collection is null, the plan is returned as parsed and no
        // references are restored.
        return importedPlan;
    }

    /**
     * Re-establishes bidirectional relations for a TestStep and its DeviceTestParameters.
     *
     * @param step The TestStep to process
     * @param plan The parent TestPlan
     */
    private static void reestablishTestStepRelations(TestStep step, TestPlan plan) {
        // Steps are nested inside the plan in the XML, so each step's owning plan is restored from
        // the enclosing object.
        step.setTestplan(plan);
        // A step without parameters keeps only its plan link.
        if (step.getTestParameters() != null) {
            for (DeviceTestParameter param : step.getTestParameters()) {
                // Every parameter, whatever its type, is pointed back at its step before the
                // type-specific handling below.
                param.setTestStep(step);

                // Handle special parameters to set their specific references
                if (param instanceof DeviceTestParameterList) {
                    // Only the first matching branch of this instanceof chain runs, so an object
                    // matching more than one of these types is handled only as the earliest.
                    DeviceTestParameterList listParam = (DeviceTestParameterList) param;
                    listParam.setTestStep(step);
                    // A null value collection is skipped; otherwise each choosable value is
                    // pointed back at this list parameter.
                    if (listParam.getChooseableValsInternal() != null) {
                        for (ChooseAbleVal chooseableVal : listParam.getChooseableValsInternal()) {
                            chooseableVal.setDeviceTestParameterList(listParam);
                        }
                    }
                } else if (param instanceof ParameterLabelTemplate) {
                    ParameterLabelTemplate labelParam = (ParameterLabelTemplate) param;
                    labelParam.setTestStep(step);
                    // Label templates get the same treatment: each template variable is pointed
                    // back at its template, and a null collection is skipped.
                    if (labelParam.getTemplateVariablesInternal() != null) {
                        for (ParameterLabelTemplateVariable var : labelParam.getTemplateVariablesInternal()) {
                            var.setParameterLabelTemplate(labelParam);
                        }
                    }
                } else if (param instanceof ParameterCheckListOfTestSteps) {
                    ParameterCheckListOfTestSteps checkListParam = (ParameterCheckListOfTestSteps) param;
                    checkListParam.setTestStep(step);
                    // For a checklist of test steps, each selected reference is pointed back at
                    // the checklist parameter; the loop does not touch the steps those references
                    // select.
                    if (checkListParam.getTestSteps() != null) {
                        for (TestStepSelectedReference ref : checkListParam.getTestSteps()) {
                            ref.setParameterchecklistofteststeps(checkListParam);
                        }
                    }
                }
            }
        }
    }
}
