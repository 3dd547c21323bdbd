/*
 * Device test step that rebuilds its parameter list from scratch according to the plugin
 * provider's device name: a Testname text parameter plus a "Wait for" choice list whose options
 * and default depend on the device. Without a provider, or with a device name matching neither
 * branch, the list stays empty, and toString then gives the fixed label unless parameters are
 * added later.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "waitForDeviceEventStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "waitfordeviceeventstep")
@PrimaryKeyJoinColumn(name = "step_id")
public class WaitForDeviceEventStep extends DeviceTestStep {

	public WaitForDeviceEventStep() {
		super();
		init();
	}

	public WaitForDeviceEventStep(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		getTestParameters().clear();
		DeviceTestParameterText testname = new DeviceTestParameterText("Testname", "");
		// The STM test comes first, so a device name containing both "STM" and "Control" gets the
		// door options.
		if (getPluginProvider() != null && getPluginProvider().getDeviceName().contains("STM")) {
			// Defaults to "Door closed" of the two door events; the Control branch below offers
			// "Interlock active" as its default instead.
			DeviceTestParameterList event = new DeviceTestParameterList("Wait for", new ArrayList<String>(Arrays.asList("Door opened", "Door closed")), "Door closed", true);
			addAllToTestParameters(Arrays.asList(new DeviceTestParameter[]{testname, event}));
		} else if (getPluginProvider() != null && getPluginProvider().getDeviceName().contains("Control")) {
			DeviceTestParameterList event = new DeviceTestParameterList("Wait for", new ArrayList<String>(Arrays.asList("Interlock active", "Door closed")), "Interlock active", true);
			addAllToTestParameters(Arrays.asList(new DeviceTestParameter[]{testname, event}));
		}
	}

	@Override
	public String toString() {
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), it ->
			"Testname".equals(it.getParameterName())
		).orNull();
		// A Testname of "W1" gives "W1 [Wait]".
		String name = (namePar != null) ? namePar.getTextValue() : "";
		if (null != name && !name.equals("")) {
			return name + " [Wait]";
		} else {
			return "[Wait for device event]";
		}
	}

}
