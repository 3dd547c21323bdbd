/*
 * Device test step that adds no setup of its own: it keeps whatever parameters the parent
 * constructor creates and only supplies a display label from its Testname parameter, persisted by
 * JPA in a table joined on step_id.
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

@XmlRootElement(name = "turnRatioTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "turnratioteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class TurnRatioTest extends DeviceTestStep {

	public TurnRatioTest() {
		super();
		init();
	}

	public TurnRatioTest(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	/**
	 * Left empty, so this step changes nothing the parent set up.
	 */
	private void init() {
	}

	@Override
	public String toString() {
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), it ->
			"Testname".equals(it.getParameterName())
		).orNull();
		// A Testname of "T1" gives "T1 [N]"; a missing parameter or empty text gives "[Turn
		// Ratio]".
		String name = (namePar != null) ? namePar.getTextValue() : "";
		if (null != name && !name.equals("")) {
			return name + " [N]";
		} else {
			return "[Turn Ratio]";
		}
	}

}
