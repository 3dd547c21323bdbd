/*
 * Defines a persisted, XML-mapped device test step for insulation resistance that trims and
 * configures the parameter list built by DeviceTestStep. Both constructors let the superclass
 * build its parameters first and then call init. init drops the Function parameter and drops Upper
 * Limit only when the provider class's simple name is DB622_Provider. Otherwise it gives the
 * limits ohm as parameter unit and gigaohm as set unit. toString derives the step's display label
 * from its Testname parameter.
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

@XmlRootElement(name="insulationResistanceTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="iresteststep")
@PrimaryKeyJoinColumn(name="step_id")
public class InsulationResistanceTest extends DeviceTestStep {
    /**
     * No-argument constructor for creating the step without a plugin provider; init still runs, so
     * the same trimming and unit setup apply.
     */
    public InsulationResistanceTest() {
        super();
        init();
    }

    public InsulationResistanceTest(DevicePluginProvider pluginProvider) {
        super(pluginProvider);
        init();
    }

    private void init()
    {
        //Remove Upper Limit when connected to DB622_Provider
        DeviceTestParameterNumeric upperLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), deviceParameter -> {
            return "Upper Limit".equals(deviceParameter.getParameterName());
        }).orNull();
        //Remove Function parameter
        DeviceTestParameterList function = (DeviceTestParameterList) Iterables.tryFind(getTestParameters(), deviceParameter -> {
            return "Function".equals(deviceParameter.getParameterName());
        }).orNull();
        if(function != null)
        	getTestParameters().remove(function);
        // Removal needs both a found Upper Limit and a provider whose class is named exactly
        // DB622_Provider; in every other case, including a missing Upper Limit, the else branch
        // configures the inherited field instead.
        if (upperLimit != null && getPluginProvider().getClass().getSimpleName().equals("DB622_Provider")) {
            getTestParameters().remove(upperLimit);
        }
        else {
            // this. selects the inherited upperLimit field, because the local variable of the same
            // name declared above shadows it.
            this.upperLimit.setParameterUnit(SI.OHM);
            this.upperLimit.setSetUnit(SI.GIGA(SI.OHM));
        }
        // Lower Limit gets ohm as parameter unit and gigaohm as set unit in every case, while the
        // two reported values use ohm for val1 and volt for val2.
        lowerLimit.setParameterUnit(SI.OHM);
        setVal1BaseUnit(SI.OHM);
        lowerLimit.setSetUnit(SI.GIGA(SI.OHM));
        setVal2BaseUnit(SI.VOLT);
    }
    
    @Override
    public String toString() {
    	// get testname
    	DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> {
    		return "Testname".equals(deviceParameter.getParameterName());
    	}).orNull();
    	// A missing Testname parameter is handled the same way as an empty name.
    	final String name = namePar != null ? namePar.getTextValue() : "";
    	
    	// Example: a Testname of "Cap 7" gives "Cap 7 [IRes]", while an empty or null name gives
    	// the fixed default label.
    	if (null == name || name.equals("")) {
    		return "[Insulation Resistance Test]";
    	}else {
    		return name + " [IRes]";
    	}
    }

}
