/*
 * Defines the impedance device test step, stored in impedanceteststep and mapped to the XML
 * element impedanceTest. After the superclass constructor, init puts ohm on both inherited limits
 * and on the Meas Setup Offset parameter when that parameter is present. toString derives a label
 * from the Testname parameter and falls back to a fixed text.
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

@XmlRootElement(name = "impedanceTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "impedanceteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class ImpedanceTest extends DeviceTestStep {

	/**
	 * Default constructor. Default unit for upper and lower limit: Ohm
	 */
	public ImpedanceTest() {
		init();
	}

	public ImpedanceTest(final DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		lowerLimit.setParameterUnit(SI.OHM);
		lowerLimit.setSetUnit(SI.OHM);

		upperLimit.setParameterUnit(SI.OHM);
		upperLimit.setSetUnit(SI.OHM);
		// orNull returns null when no parameter has this name, and the offset is then left alone.
		// A parameter of that name that is not numeric fails the cast. The catch block only prints
		// a message, so the constructor still returns.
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
	 * parameter (the name of the test step) and adds [Z] in the end.
	 */
	@Override
	public String toString() {
		final DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(),
				deviceParameter -> "Testname".equals(deviceParameter.getParameterName())).orNull();
		final String name = namePar != null ? namePar.getTextValue() : "";
		// Testname Z1 gives "Z1 [Z]". Without a non-empty name the result is "[Impedance Test]".
		if (null != name && !name.equals("")) {
			return name + " [Z]";
		}
		return "[Impedance Test]";
	}
}
