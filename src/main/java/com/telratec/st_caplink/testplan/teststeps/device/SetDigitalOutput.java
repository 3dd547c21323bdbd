/*
 * Defines a persisted, XML-mapped device step that selects a digital output and an active state.
 * Both constructors call init after DeviceTestStep. init discards every inherited parameter and
 * installs exactly three: Testname, an Output choice and an Active flag. toString builds the
 * display label from Testname.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name="setDigitalOutput")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="setdigitaloutputstep")
@PrimaryKeyJoinColumn(name="step_id")
public class SetDigitalOutput extends DeviceTestStep {
	
	public SetDigitalOutput()
	{
		super();
		init();
	}
	
	public SetDigitalOutput(DevicePluginProvider deviceProvider)
	{
		super(deviceProvider);
		init();
	}
	
	private void init()
	{
		// Clearing first drops all parameters the superclass built, so the step ends up with only
		// the three added below, in that order.
		getTestParameters().clear();
		
		// Testname starts empty, so toString returns "[Digital Output]" until a name is set.
		DeviceTestParameterText testname = new DeviceTestParameterText("Testname", "");
		// Six output choices are offered, and Testplan active is the default selection.
		DeviceTestParameterList output = new DeviceTestParameterList("Output", 
																	 Arrays.asList(new String[] {	"DMC1 saved", 
							                                                                     	"DMC2 saved",
							                                                                     	"Testplan active", 
							                                                                     	"Tests passed",
							                                                                     	"Tests failed",
							                                                                     	"Set all"}), 
							                                            "Testplan active", true);
		// Active defaults to true.
		DeviceTestParameterBool active = new DeviceTestParameterBool("Active", true);
		
		addAllToTestParameters(Arrays.asList(testname, output, active));
	}
	
	@Override
	public String toString() 
	{
		// get testname
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> {
			return "Testname".equals(deviceParameter.getParameterName()); }).orNull();
		final String ts_name = namePar != null ? namePar.getTextValue() : "";

		// Example: a Testname of "Lamp" gives "Lamp [Output]"; an empty or missing name gives
		// "[Digital Output]".
		if(null == ts_name || ts_name.equals("")) {
			return "[Digital Output]";
		}else {
			return ts_name + " [Output]";
		}
	}
}
