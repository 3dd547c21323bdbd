/*
 * Defines a persisted, XML-mapped device step that prints a label rather than checking a measured
 * value against limits. init removes the Upper Limit and Lower Limit parameters built by
 * DeviceTestStep and appends a label template and a Print Condition choice.
 * addTestPlanTextFieldsAsParameters replaces the whole parameter list with one boolean per text
 * field step of the owning test plan. Calling it therefore discards the template and condition
 * that init added. toString builds the display label from a Testname parameter.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplate;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name="printLabelStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="printlabelstep")
@PrimaryKeyJoinColumn(name="step_id")
public class PrintLabelStep extends DeviceTestStep {
    public PrintLabelStep() {
        super();
        init();
    }

    public PrintLabelStep(DevicePluginProvider pluginProvider) {
        super(pluginProvider);
        init();
    }
    
    private void init()
    {
    	// Each limit is found by name and then removed by that exact object reference.
    	DeviceTestParameterNumeric upperLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
            return "Upper Limit".equals(deviceParameter.getParameterName());
        }).orNull();
        getTestParameters().remove(upperLimit);

    	DeviceTestParameterNumeric lowerLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
            return "Lower Limit".equals(deviceParameter.getParameterName());
        }).orNull();
        getTestParameters().remove(lowerLimit);
        
        // The label template starts with an empty value.
        addToTestParameters(new ParameterLabelTemplate(""));
        
        // Three print conditions are offered and Always is the default, so a new step prints
        // whatever the test result.
        addToTestParameters(new DeviceTestParameterList("Print Condition", 
        												Arrays.asList(new String[] {"Always",
                                                        							"If Test Passed",
                                                        							"If Test Failed"}), 
                                                        "Always", true));        
    }
    
    /**
     * Rebuilds the parameters as selectable text fields drawn from the owning test plan, one
     * boolean for each TextFieldStep or GeneratedTextFieldStep it contains.
     */
    public void addTestPlanTextFieldsAsParameters()
    {
    	// Clearing first means repeated calls rebuild the list instead of appending duplicates. It
    	// also removes the label template, the Print Condition and any Testname.
    	getTestParameters().clear();
    	
    	// Without an owning test plan the step is left with an empty parameter list.
    	if(getTestplan() != null)
    	for(TestStep ts : getTestplan())
    	{
    		// Both branches do the same for their step type: read the step's Name text parameter
    		// and add a boolean named after that text, defaulting to true. Example: text field
    		// steps named Serial and Batch yield the booleans Serial and Batch, both true, in plan
    		// order.
    		if(ts instanceof TextFieldStep)
    		{
    			TextFieldStep tftp = (TextFieldStep)ts;
    			
    			DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(tftp.getTestParameters(), deviceParameter -> {
                    return "Name".equals(deviceParameter.getParameterName());
                }).orNull();
    			
    			DeviceTestParameterBool selectableForTextField = new DeviceTestParameterBool(name.getTextValue(), true);
    			getTestParameters().add(selectableForTextField);
    		}
    		
    		else if(ts instanceof GeneratedTextFieldStep)
    		{
    			GeneratedTextFieldStep tftp = (GeneratedTextFieldStep)ts;
    			
    			DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(tftp.getTestParameters(), deviceParameter -> {
                    return "Name".equals(deviceParameter.getParameterName());
                }).orNull();
    			
    			DeviceTestParameterBool selectableForTextField = new DeviceTestParameterBool(name.getTextValue(), true);
    			getTestParameters().add(selectableForTextField);
    		}
    		
    	}
    }
    
    @Override
    public String toString() {
    	// get testname
    	DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> {
    		return "Testname".equals(deviceParameter.getParameterName());
    	}).orNull();
    	final String name = namePar != null ? namePar.getTextValue() : "";
    	
    	// Example: a Testname of "Box" gives "Box [LBL]"; without a name the result is "[Print
    	// Label]".
    	if (null == name || name.equals("")) {
    		return "[Print Label]";
    	}else {
    		return name + " [LBL]";
    	}
    }
}
