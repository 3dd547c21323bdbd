/*
 * Defines the ESR device test step, stored in table esrteststep joined on step_id and mapped to
 * the XML element esrTest. Each constructor first runs the superclass constructor and then calls
 * init. init sets ohm on the inherited upper and lower limits and on the Meas Setup Offset
 * parameter if one exists. toString builds a display label from the Testname parameter.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.measure.unit.SI;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "esrTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "esrteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class ESRTest extends DeviceTestStep {

	/**
	 * Default constructor. Default unit for upper and lower limit: Ohm
	 */
	public ESRTest() {
		init();
	}

	public ESRTest(final DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	/**
	 * Expects upperLimit and lowerLimit to be non-null after the superclass constructor. Any
	 * exception while finding or casting the offset, such as a ClassCastException, is printed and
	 * dropped, so construction still finishes.
	 */
	private void init() {
		upperLimit.setParameterUnit(SI.OHM);
		upperLimit.setSetUnit(SI.OHM);

		lowerLimit.setParameterUnit(SI.OHM);
		lowerLimit.setSetUnit(SI.OHM);
		try {
			final DeviceTestParameterNumeric offset = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(),
					deviceParameter -> "Meas Setup Offset".equals(deviceParameter.getParameterName())).orNull();
			if (offset != null) {
				offset.setParameterUnit(SI.OHM);
				offset.setSetUnit(SI.OHM);
			}
		} catch (Exception e) {
			System.out.println("Error setting unit for Meas Setup Offset");
		}
	}

	/**
	 * Overwritten toString() method. Returns the value of the "Testname" test
	 * parameter (the name of the test step) and adds [ESR] in the end.
	 */
	@Override
	public String toString() {
		final DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(),
				deviceParameter -> "Testname".equals(deviceParameter.getParameterName())).orNull();
		final String name = namePar != null ? namePar.getTextValue() : "";
		// A Testname of C1 gives "C1 [ESR]". A missing parameter, a null text value or an empty
		// text value all give "[ESR Test]".
		if (null != name && !name.equals("")) {
			return name + " [ESR]";
		}
		return "[ESR Test]";
	}
}
