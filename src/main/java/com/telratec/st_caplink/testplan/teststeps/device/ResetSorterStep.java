/*
 * Defines a persisted, XML-mapped device step whose parameter list is emptied right after
 * construction. Both constructors call init after DeviceTestStep has built its parameters, and
 * init clears them all.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name="resetSorterStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="resetsorterstep")
@PrimaryKeyJoinColumn(name="step_id")
public class ResetSorterStep extends DeviceTestStep {
    public ResetSorterStep() {
        super();
        init();
    }

    public ResetSorterStep(DevicePluginProvider pluginProvider) {
        super(pluginProvider);
        init();
    }

    /**
     * init is public, so it can be called again later to empty the list. It removes everything,
     * Testname included.
     */
    public void init()
    {            
        getTestParameters().clear();
    }
    
    @Override
    public String toString() {
    	// get testname
    	DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> {
    		return "Testname".equals(deviceParameter.getParameterName());
    	}).orNull();
    	final String name = namePar != null ? namePar.getTextValue() : "";
    	
    	// Since init leaves no Testname, this returns "[Reset Sorter]" unless a Testname parameter
    	// is added afterwards.
    	if (null == name || name.equals("")) {
    		return "[Reset Sorter]";
    	}else {
    		return name + " [ResetSort]";
    	}
    }
}
