/*
 * Static helpers for copying test steps and their parameters, with no state kept between calls.
 * copyTestStep tells step types apart with instanceof. For a GeneratedTextFieldStep it pairs each
 * parameter with the parameter of the same name and passes each pair to copyTestParameter, which
 * branches on the source parameter's concrete type. The remaining step classes are grouped into a
 * single instanceof check.
 */
package com.telratec.st_caplink.testplan.teststeps.utils;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplate;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFilePath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterSaveFilePath;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.Discharge;
import com.telratec.st_caplink.testplan.teststeps.device.HighVoltageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationCurrentLeakageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.TanDTest;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

public class TestStepHelper {

    /**
     * Returns null on every path, so callers get no new step object back; anything it changes
     * happens through the parameter pairs it passes to copyTestParameter.
     */
    public static TestStep copyTestStep(TestStep stepToCopy) {
        // GeneratedTextFieldStep is tested first; each step type in the following condition
        // reaches that second branch, and any other type skips both. Every case then ends at
        // return null.
        if (stepToCopy instanceof GeneratedTextFieldStep) {
            GeneratedTextFieldStep oldGeneratedTextFieldStep = (GeneratedTextFieldStep) stepToCopy;
            // This is also a cast of stepToCopy, so both variables refer to the same step and the
            // same parameter list.
            GeneratedTextFieldStep newGeneratedTextFieldStep = (GeneratedTextFieldStep) stepToCopy;
            for (DeviceTestParameter oldParameter : oldGeneratedTextFieldStep.getTestParameters()) {
                // Takes the first parameter whose name equals the old one's, so with duplicate
                // names every duplicate is paired with that first one; orNull gives null when
                // nothing matches, and that null is passed on as dest.
                DeviceTestParameter newParameter = Iterables.tryFind(newGeneratedTextFieldStep.getTestParameters(), deviceParameter -> oldParameter.getParameterName().equals(deviceParameter.getParameterName())).orNull();
                copyTestParameter(oldParameter, newParameter);
            }
        }else if (stepToCopy instanceof PauseStep || stepToCopy instanceof TextFieldStep || stepToCopy instanceof CapacityTest
                || stepToCopy instanceof Correction || stepToCopy instanceof Discharge || stepToCopy instanceof HighVoltageTest || stepToCopy instanceof InductanceTest
                || stepToCopy instanceof InsulationCurrentLeakageTest || stepToCopy instanceof InsulationResistanceTest || stepToCopy instanceof PrintLabelStep
                || stepToCopy instanceof SetRelaisMatrix || stepToCopy instanceof TanDTest) {
        }
        return null;
    }

    /**
     * Picks a branch by the concrete type of source, testing in the order written, so only the
     * first matching check runs. dest is never examined and may be null; a null source, or one of
     * no listed type, takes no branch.
     */
    public static void copyTestParameter(DeviceTestParameter  source, DeviceTestParameter dest){
        if(source instanceof  DeviceTestParameterText) {
        }else if(source instanceof  DeviceTestParameterText) {
        }else if(source instanceof  DeviceTestParameterBool) {
        }else if(source instanceof  DeviceTestParameterChannelSelect) {
        }else if(source instanceof  DeviceTestParameterList) {
        }else if(source instanceof  DeviceTestParameterNumeric) {
        }else if(source instanceof  DeviceTestParameterOpenFolderPath) {
        }else if(source instanceof  DeviceTestParameterOpenFilePath) {
        }else if(source instanceof  DeviceTestParameterSaveFilePath) {
        }else if(source instanceof  ParameterLabelTemplate) {
        }
    }
}
