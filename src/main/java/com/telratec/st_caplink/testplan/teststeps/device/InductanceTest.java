/*
 * Defines the inductance device test step, stored in lpteststep and mapped to the XML element
 * inductanceTest. Each constructor runs the superclass constructor first, then init. init sets
 * henry as the parameter unit and the set unit of both inherited limits and of any Meas Setup
 * Offset parameter. toString returns a label based on the Testname parameter.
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

@XmlRootElement(name = "inductanceTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "lpteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class InductanceTest extends DeviceTestStep {

	/**
	 * Default constructor. Default unit for upper and lower limit: Henry
	 */
	public InductanceTest() {
		init();
	}

	public InductanceTest(final DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		lowerLimit.setParameterUnit(SI.HENRY);
		lowerLimit.setSetUnit(SI.HENRY);

		upperLimit.setParameterUnit(SI.HENRY);
		upperLimit.setSetUnit(SI.HENRY);
		// The offset is looked up by exact name, and a missing one is skipped. Lookup or cast
		// failures are caught and printed to standard output, which leaves the offset's units
		// unchanged while the limits keep henry.
		try {
			final DeviceTestParameterNumeric offset = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(),
					deviceParameter -> "Meas Setup Offset".equals(deviceParameter.getParameterName())).orNull();
			if (offset != null) {
				offset.setParameterUnit(SI.HENRY);
				offset.setSetUnit(SI.HENRY);
			}
		} catch (Exception e) {
			System.out.println("Error setting unit for Meas Setup Offset");
		}
	}

	/**
	 * Overwritten toString() method. Returns the value of the "Testname" test
	 * parameter (the name of the test step) and adds [L] in the end.
	 */
	@Override
	public String toString() {
		final DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(),
				deviceParameter -> "Testname".equals(deviceParameter.getParameterName())).orNull();
		final String name = namePar != null ? namePar.getTextValue() : "";
		// A Testname of L1 gives "L1 [L]". A null or empty name gives "[Inductance Test]".
		if (null != name && !name.equals("")) {
			return name + " [L]";
		}
		return "[Inductance Test]";
	}
}
