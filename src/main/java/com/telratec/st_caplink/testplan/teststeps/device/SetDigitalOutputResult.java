/*
 * Defines a persisted, XML-mapped device step carrying two result-handling flags. Both
 * constructors call init, which replaces all parameters built by DeviceTestStep with a Testname
 * and the two booleans. toString builds the display label from Testname.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name="setDigitalOutputResult")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="setdigitaloutputresultstep")
@PrimaryKeyJoinColumn(name="step_id")
public class SetDigitalOutputResult extends DeviceTestStep {
	
	public SetDigitalOutputResult()
	{
		super();
		init();
	}
	
	public SetDigitalOutputResult(DevicePluginProvider deviceProvider)
	{
		super(deviceProvider);
		init();
	}
	
	private void init()
	{
		// Clearing first leaves exactly the three parameters added below, in that order.
		getTestParameters().clear();
		
		DeviceTestParameterText testname = new DeviceTestParameterText("Testname", "");
		// The two flags are named Ignore none Device Steps and Cancel Following Steps, and both
		// default to true.
		DeviceTestParameterBool output = new DeviceTestParameterBool("Ignore none Device Steps", true);
		DeviceTestParameterBool active = new DeviceTestParameterBool("Cancel Following Steps", true);		
		addAllToTestParameters(Arrays.asList(testname, output, active));
	}
	
	@Override
	public String toString() 
	{
		// get testname
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), deviceParameter -> {
			return "Testname".equals(deviceParameter.getParameterName()); }).orNull();
		final String ts_name = namePar != null ? namePar.getTextValue() : "";

		// Example: a Testname of "End" gives "End [Output Result]"; an empty or missing name gives
		// "[Digital Output Result]".
		if(null == ts_name || ts_name.equals("")) {
			return "[Digital Output Result]";
		}else {
			return ts_name + " [Output Result]";
		}
	}
}
