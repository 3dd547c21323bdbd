/*
 * Defines a persisted, XML-mapped device test step for resistance whose limit setup depends on the
 * plugin provider. The provider constructor takes initGOM805 when the provider class name contains
 * GOM805 and init otherwise, and the two paths exclude each other. init sets plain ohm units on
 * the inherited limits and, for an ST2827 device, removes Frequency, Bias and Level. initGOM805
 * swaps out both limit parameters for freshly built ones and then calls rereferenceLimits.
 * toString builds the display label from the Testname parameter.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

import javax.measure.unit.SI;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name="resistanceTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="resteststep")
@PrimaryKeyJoinColumn(name="step_id")
public class ResistanceTest extends DeviceTestStep {
    
    /**
     * Without a provider the GOM805 choice is skipped and init runs; its null check keeps the
     * ST2827 branch from running.
     */
    public ResistanceTest() {
        super();
        init();
    }

    public ResistanceTest(DevicePluginProvider pluginProvider) {
        super(pluginProvider);
        // The path is chosen by a substring of the provider class name, so for example a class
        // named GOM805_Provider takes initGOM805.
        if(getPluginProvider().getClass().getSimpleName().contains("GOM805"))
        	initGOM805();
        else
        	init();
    }
    
    private void init()
    {
    	// Parameter unit and set unit are both plain ohms, so limits are entered without a prefix.
    	upperLimit.setParameterUnit(SI.OHM);
        upperLimit.setSetUnit(SI.OHM);
        lowerLimit.setParameterUnit(SI.OHM);
        lowerLimit.setSetUnit(SI.OHM);
		
		// ST2827 is matched against the device name, not the provider class name as in the
		// constructor.
		if(getPluginProvider() != null && getPluginProvider().getDeviceName().contains("ST2827")) {
			try {
				DeviceTestParameterNumeric frq = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
					return "Frequency".equals(deviceParameter.getParameterName());
				}).orNull();
				
				DeviceTestParameterNumeric bias = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
					return "Bias".equals(deviceParameter.getParameterName());
				}).orNull();
				
				DeviceTestParameterNumeric level = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
					return "Level".equals(deviceParameter.getParameterName());
				}).orNull();
				
				// All three found parameters are removed from the list in a single call.
				getTestParameters().removeAll(Arrays.asList(frq, bias, level));
				
			}catch(Exception e) { e.printStackTrace();}
		}
    }
    /**
     * Replaces the limits instead of adjusting them: the existing Upper Limit and Lower Limit are
     * removed by reference and new parameters with the same names are added.
     */
    private void initGOM805()
    {
    	DeviceTestParameterNumeric upperLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
            return "Upper Limit".equals(deviceParameter.getParameterName());
        }).orNull();
        getTestParameters().remove(upperLimit);

    	DeviceTestParameterNumeric lowerLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
            return "Lower Limit".equals(deviceParameter.getParameterName());
        }).orNull();
        getTestParameters().remove(lowerLimit);
        

        DeviceTestParameterNumeric newUpperLimit = new DeviceTestParameterNumeric("Upper Limit", SI.OHM, -0.0d, 1e10d, 0d, SI.OHM);
        DeviceTestParameterNumeric newLowerLimit = new DeviceTestParameterNumeric("Lower Limit", SI.OHM, -0.0d, 1e10d, 0d, SI.OHM);
        
        // The new limits are appended after the remaining parameters, so they come last in the
        // list.
        getTestParameters().addAll(Arrays.asList(newUpperLimit, newLowerLimit));
        // Called only after both replacement limits are in the list.
        rereferenceLimits();
        upperLimit.setParameterUnit(SI.OHM);
        upperLimit.setSetUnit(SI.OHM);
        lowerLimit.setParameterUnit(SI.OHM);
        lowerLimit.setSetUnit(SI.OHM); 
    }
    
    @Override
    public String toString() {
    	// get testname
    	DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> {
    		return "Testname".equals(deviceParameter.getParameterName());
    	}).orNull();
    	final String name = namePar != null ? namePar.getTextValue() : "";
    	
    	// Example: a Testname of "R1" gives "R1 [Res]"; without a name the result is "[Resistance
    	// Test]".
    	if (null == name || name.equals("")) {
    		return "[Resistance Test]";
    	}else {
    		return name + " [Res]";
    	}
    }
}
