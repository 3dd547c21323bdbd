/*
 * Device test step with no parameters at all: init empties the list the parent built, so toString
 * returns the fixed label unless parameters are added later. stopWaitingForEvent sends a text
 * command through the plugin provider's selected interface.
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

@XmlRootElement(name = "waitForStartSignal")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "waitforstartsignalstep")
@PrimaryKeyJoinColumn(name = "step_id")
public class WaitForStartSignal extends DeviceTestStep {

	public WaitForStartSignal() {
		super();
		init();
	}

	public WaitForStartSignal(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		getTestParameters().clear();
	}

	public void stopWaitingForEvent() {
		// Needs a non-null plugin provider with a selected interface; the message goes to
		// whichever interface is selected at call time.
		getPluginProvider().getSelectedInterface().sendMessage("Stop Waiting");
	}

	@Override
	public String toString() {
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), it ->
			"Testname".equals(it.getParameterName())
		).orNull();
		// A Testname of "S1" would give "S1 [Start]".
		String name = (namePar != null) ? namePar.getTextValue() : "";
		if (null != name && !name.equals("")) {
			return name + " [Start]";
		} else {
			return "[Wait for start signal]";
		}
	}

}
