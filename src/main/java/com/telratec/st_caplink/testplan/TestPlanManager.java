/*
 * Keeps one shared, ordered list of test plans that mirrors the plans stored through the DAO
 * factory, and deep-copies plans and their steps. The first getInstance call loads the stored
 * plans, drops deleted ones and those whose text starts with "SingleStep -", and sorts the rest by
 * ord_ind. Each add, remove or update writes to the DAO and to the in-memory list, and the list
 * positions are kept equal to each plan's ord_ind. Copying builds a new step of the same concrete
 * type for each source step, then replaces that step's default parameters with fresh copies of the
 * source's parameters.
 */
package com.telratec.st_caplink.testplan;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBits;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.ParameterCheckListOfTestSteps;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplate;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFilePath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterSaveFilePath;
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
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TestPlanManager {

    /**
     * Single shared instance, created and loaded by the first getInstance call.
     */
    private static TestPlanManager testPlanManager = null;
    /**
     * Live list of the visible plans in ord_ind order, observable so JavaFX listeners see every
     * add and remove; plans filtered out at load time or by addTestPlan are stored but never
     * appear here.
     */
    private final ObservableList<TestPlan> testPlans = FXCollections.observableArrayList();

    /**
     * Creates and loads the instance on the first call only; later calls return the same object
     * without reading the DAO again.
     */
    public static TestPlanManager getInstance() {

        if (null == testPlanManager) {
            testPlanManager = new TestPlanManager();
            // init runs right after construction, so the list is already filled when the first
            // caller receives the instance.
            testPlanManager.init();
        }
        return testPlanManager;
    }

    private void init() {

        // Reads every stored plan, including deleted ones, which the filter below removes.
        List<TestPlan> dbTestPlans = ST_Caplink.getTheDAOFactory().getTestPlans();

        // Keeps a plan only if it is not marked deleted and its text form does not start with
        // "SingleStep -"; such plans are not shown in this list.
        testPlans.addAll(FXCollections.observableList(dbTestPlans.stream().filter(o -> !(o.toString().startsWith("SingleStep -")) && !o.isDeleted()).collect(Collectors.toList())));

        // Sorts ascending by ord_ind, so stored indexes 2, 0, 1 give the order 0, 1, 2.
        testPlans.sort((o1, o2) -> {
            if (o1.getOrd_ind() > o2.getOrd_ind()) return 1;
            if (o1.getOrd_ind() < o2.getOrd_ind()) return -1;
            return 0;
        });
    }

    /**
     * Appends a plan at the end of the order and stores it before it becomes visible in the list.
     */
    public void addTestPlan(TestPlan testPlan) {

        // The new index is the size before the add, so with plans at 0, 1 and 2 the new plan gets
        // 3; a plan that is stored but not listed still receives this index.
        testPlan.setOrd_ind(testPlans.size());
        // Storing happens before the list add, so the plan carries its ord_ind when it is written.
        ST_Caplink.getTheDAOFactory().createObject(testPlan);

        // Plans whose text starts with "SingleStep - " are stored but kept out of the visible
        // list.
        if (!(testPlan.toString().startsWith("SingleStep - "))) {
            testPlans.add(testPlan);
        }
    }

    /**
     * Deletes the plan from storage and the list, then closes the gap in the order.
     */
    public void removeTestPlan(TestPlan testPlan) {

        ST_Caplink.getTheDAOFactory().deleteTestPlan(testPlan);

        testPlans.remove(testPlan);
        // Renumbers the remaining plans; removing the plan at index 1 of four moves the former 2
        // and 3 to 1 and 2.
        refreshIndexes();
    }

    /**
     * Changes the name and select ID in memory and writes the plan back; the plan's position in
     * the list is left unchanged.
     */
    public void updateTestPlan(TestPlan testPlan, String newName, String id) {
        testPlan.setTestplanname(newName);
        testPlan.setSelectID(id);
        ST_Caplink.getTheDAOFactory().updateTestPlan(testPlan);
    }


    /**
     * Returns the live list itself, so changes made through it by callers are not written to the
     * DAO.
     */
    public ObservableList<TestPlan> getTestPlans() {
        return testPlans;
    }


    /**
     * Sets each plan's ord_ind to its current list position and writes every plan back, one update
     * per plan, even for plans whose index did not change.
     */
    public void refreshIndexes() {
        for (int i = 0; i < testPlans.size(); i++) {
            testPlans.get(i).setOrd_ind(i);
            ST_Caplink.getTheDAOFactory().updateTestPlan(testPlans.get(i));
        }
    }

    /**
     * Scans the visible plans in order and returns the first whose select ID equals id, or null if
     * none matches; plans kept out of the list are never found here.
     */
    public TestPlan getTestplanByID(String id) {
        for (TestPlan testPlan : testPlans) {
            if (testPlan.getSelectID().equals(id)) {
                return testPlan;
            }
        }
        return null;
    }

    /**
     * Creates and stores a new plan, then fills it with copies of every step of the source plan in
     * the same order.
     */
    public TestPlan copyTestPlan(TestPlan testPlan, String nameForCopy) {

        // An empty name, or one equal to the source's name, is replaced by the source name plus
        // "_", so copying "Plan A" with "" yields "Plan A_".
        if (nameForCopy.isEmpty() || nameForCopy.equals(testPlan.getTestplanname())) {
            nameForCopy = testPlan.getTestplanname() + "_";
        }
        TestPlan copyTestPlan = new TestPlan(nameForCopy);
        // The select ID always gets a trailing "_", whatever name was chosen, so copying a plan
        // with ID "P1" gives "P1_", and a second copy of the same source gets "P1_" as well.
        copyTestPlan.setSelectID(testPlan.getSelectID() + "_");
        // The copy is stored and placed at the end of the order before any steps are added to it.
        addTestPlan(copyTestPlan);
        
        // Each step is copied with createCopyOfTestStep, so the new plan holds new step objects
        // with their own parameter objects.
        for (TestStep stepFromOrigin : testPlan) {

            copyTestPlan.add(createCopyOfTestStep(stepFromOrigin));
        }
        return copyTestPlan;
    }

    /**
     * Appends a copy of the step to the end of the given plan and returns that copy.
     */
    public TestStep copyTestStepInPlan(TestPlan testPlan, TestStep testStep) {

        TestStep copiedTestStep = createCopyOfTestStep(testStep);
        testPlan.add(copiedTestStep);
        return copiedTestStep;
    }

    /**
     * Builds a fresh step of the same concrete type. Device steps reuse the source's plugin
     * provider. The first matching instanceof wins, so if one listed type extends another, the
     * subtype must be tested first. A type missing from this chain leaves returnTestStep null, and
     * the getTestParameters call below then throws a NullPointerException, so every new step type has to be added
     * here.
     */
    public TestStep createCopyOfTestStep(TestStep testStepToCopy) {

        TestStep returnTestStep = null;
        if (testStepToCopy instanceof CapacityTest) {
            returnTestStep = new CapacityTest(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof CapacityTestSorter) {
            returnTestStep = new CapacityTestSorter(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof ChargeCapacitor) {
            returnTestStep = new ChargeCapacitor(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof Correction) {
            returnTestStep = new Correction(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof Discharge) {
            returnTestStep = new Discharge(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof HighVoltageTest) {
            returnTestStep = new HighVoltageTest(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof InductanceTest) {
            returnTestStep = new InductanceTest(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof InsulationCurrentLeakageTest) {
            returnTestStep = new InsulationCurrentLeakageTest(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof InsulationResistanceTest) {
            returnTestStep = new InsulationResistanceTest(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof PrintLabelStep) {
            returnTestStep = new PrintLabelStep(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof SetRelaisMatrix) {
            returnTestStep = new SetRelaisMatrix(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof TanDTest) {
            returnTestStep = new TanDTest(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof ResetSorterStep) {
            returnTestStep = new ResetSorterStep(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof WaitForStartSignal) {
            returnTestStep = new WaitForStartSignal(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof SetSorterStep) {
            returnTestStep = new SetSorterStep(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof WaitForDeviceEventStep) {
            returnTestStep = new WaitForDeviceEventStep(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof EnterDUTId) {
            returnTestStep = new EnterDUTId();
        } else if (testStepToCopy instanceof ExportToPDFStep) {
            returnTestStep = new ExportToPDFStep();
        } else if (testStepToCopy instanceof GeneratedTextFieldStep) {
            returnTestStep = new GeneratedTextFieldStep();
        } else if (testStepToCopy instanceof PauseStep) {
            returnTestStep = new PauseStep();
        } else if (testStepToCopy instanceof InstructionStep) {
            returnTestStep = new InstructionStep();
        } else if (testStepToCopy instanceof RepeatTestPlan) {
            returnTestStep = new RepeatTestPlan();
        } else if (testStepToCopy instanceof TextFieldStep) {
            returnTestStep = new TextFieldStep();
        } else if (testStepToCopy instanceof ExportToTableFileStep) {
            returnTestStep = new ExportToTableFileStep();
        } else if (testStepToCopy instanceof ResistanceTest) {
            returnTestStep = new ResistanceTest(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof SetDigitalOutput) {
            // These branches cast to the concrete type rather than DeviceTestStep, and only call
            // getPluginProvider on it.
            returnTestStep = new SetDigitalOutput(((SetDigitalOutput) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof SetDigitalOutputResult) {
            returnTestStep = new SetDigitalOutputResult(((SetDigitalOutputResult) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof VoltageCurveTest) {
            returnTestStep = new VoltageCurveTest(((VoltageCurveTest) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof InsulationResistanceWithDCModeTest) {
            returnTestStep = new InsulationResistanceWithDCModeTest(((InsulationResistanceWithDCModeTest) testStepToCopy).getPluginProvider());
        }else if (testStepToCopy instanceof ImpedanceTest) {
            returnTestStep = new ImpedanceTest(((ImpedanceTest) testStepToCopy).getPluginProvider());
        }else if (testStepToCopy instanceof ESRTest) {
            returnTestStep = new ESRTest(((ESRTest) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof TurnRatioTest) {
            returnTestStep = new TurnRatioTest(((DeviceTestStep) testStepToCopy).getPluginProvider());
        } else if (testStepToCopy instanceof ConditionalGoToStep) {
            returnTestStep = new ConditionalGoToStep();
        }
        // Prints the source step's class to standard output on every copy.
        System.out.println(testStepToCopy.getClass().toString());
        // The constructor gives the new step its own parameter list; it is emptied so only the
        // copied values remain and no default is left alongside them.
        returnTestStep.getTestParameters().clear();
        // Parameters are copied in source order by copyDeviceTestParameter.
        returnTestStep.addAllToTestParameters(copyDeviceTestParameter(testStepToCopy));
        return returnTestStep;
    }

    /**
     * Returns new parameter objects built with each type's copy constructor, in the source step's
     * order; an empty parameter list gives an empty result.
     */
    public List<DeviceTestParameter> copyDeviceTestParameter(TestStep testStep) {
        ArrayList<DeviceTestParameter> copiedParameters = new ArrayList<>();

        for (DeviceTestParameter parameter : testStep.getTestParameters()) {

            // The first matching instanceof decides which copy constructor runs, so if any of
            // these types extends another listed here, the subtype must stay above it.
            if (parameter instanceof DeviceTestParameterOpenFilePath) {
                DeviceTestParameterOpenFilePath copyParameter = new DeviceTestParameterOpenFilePath((DeviceTestParameterOpenFilePath) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof DeviceTestParameterOpenFolderPath) {
                DeviceTestParameterOpenFolderPath copyParameter = new DeviceTestParameterOpenFolderPath((DeviceTestParameterOpenFolderPath) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof DeviceTestParameterSaveFilePath) {
                DeviceTestParameterSaveFilePath copyParameter = new DeviceTestParameterSaveFilePath((DeviceTestParameterSaveFilePath) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof DeviceTestParameterBits) {
                DeviceTestParameterBits copyParameter = new DeviceTestParameterBits((DeviceTestParameterBits) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof DeviceTestParameterBool) {
                DeviceTestParameterBool copyParameter = new DeviceTestParameterBool((DeviceTestParameterBool) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof DeviceTestParameterChannelSelect) {
                DeviceTestParameterChannelSelect copyParameter = new DeviceTestParameterChannelSelect((DeviceTestParameterChannelSelect) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof DeviceTestParameterList) {
                DeviceTestParameterList copyParameter = new DeviceTestParameterList((DeviceTestParameterList) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof DeviceTestParameterNumeric) {
                DeviceTestParameterNumeric copyParameter = new DeviceTestParameterNumeric((DeviceTestParameterNumeric) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof DeviceTestParameterText) {
                DeviceTestParameterText copyParameter = new DeviceTestParameterText((DeviceTestParameterText) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof ParameterCheckListOfTestSteps) {
                ParameterCheckListOfTestSteps copyParameter = new ParameterCheckListOfTestSteps((ParameterCheckListOfTestSteps) parameter);
                copiedParameters.add(copyParameter);
            } else if (parameter instanceof ParameterLabelTemplate) {
                ParameterLabelTemplate copyParameter = new ParameterLabelTemplate((ParameterLabelTemplate) parameter);
                // A parameter that matches none of the listed types is left out of the result
                // without notice, so the copied step ends up with fewer parameters than the
                // source.
                copiedParameters.add(copyParameter);
            }
        }
        return copiedParameters;
    }
}
