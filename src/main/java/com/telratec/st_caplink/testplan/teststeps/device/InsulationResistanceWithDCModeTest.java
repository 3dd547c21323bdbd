/*
 * Defines a persisted, XML-mapped device step for insulation resistance in DC mode that adjusts
 * the parameters built by DeviceTestStep. Both constructors call init after the superclass, which
 * removes the Function parameter and sets ohm as parameter unit with megaohm as set unit on both
 * limits. Upper Limit is kept for every provider here. toString builds the display label from the
 * Testname parameter.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.measure.unit.SI;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name="insulationResistanceWithDCModeTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="iresteststepwithdcmode")
@PrimaryKeyJoinColumn(name="step_id")

public class InsulationResistanceWithDCModeTest extends DeviceTestStep {
    public InsulationResistanceWithDCModeTest() {
        super();
        init();
    }

    public InsulationResistanceWithDCModeTest(DevicePluginProvider pluginProvider) {
        super(pluginProvider);
        init();
    }

    private void init()
    {
    	DeviceTestParameterNumeric upperLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
            return "Upper Limit".equals(deviceParameter.getParameterName());
        }).orNull();
        //Remove Function parameter
        DeviceTestParameterList function = (DeviceTestParameterList) Iterables.tryFind(getTestParameters(), deviceParameter -> {
            return "Function".equals(deviceParameter.getParameterName());
        }).orNull();
        if(function != null)
        	getTestParameters().remove(function);
        // Upper Limit is only configured when present and is never removed for any provider,
        // unlike the plain insulation step.
        if (upperLimit != null) {        	
            upperLimit.setParameterUnit(SI.OHM);
            // The set unit is megaohm here rather than gigaohm, so limits use a different scale
            // from the plain insulation step.
            upperLimit.setSetUnit(SI.MEGA(SI.OHM));
        }        
        // val1 is reported in ohms and val2 in volts, the same base units as the plain insulation
        // step.
        setVal1BaseUnit(SI.OHM);                
        lowerLimit.setParameterUnit(SI.OHM);
        lowerLimit.setSetUnit(SI.MEGA(SI.OHM));
        setVal2BaseUnit(SI.VOLT);
    }
    
    @Override
    public String toString() {
    	// get testname
    	DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> {
    		return "Testname".equals(deviceParameter.getParameterName());
    	}).orNull();
    	final String name = namePar != null ? namePar.getTextValue() : "";
    	
    	if (null == name || name.equals("")) {
    		return "[Insulation Resistance Test with DC Mode]";
    	}else {
    		return name + " [IResDC]";
    	}
    }
}
