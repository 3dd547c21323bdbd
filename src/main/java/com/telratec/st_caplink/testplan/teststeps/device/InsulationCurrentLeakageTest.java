/*
 * Defines the insulation current leakage device test step, stored in icurrteststep and mapped to
 * the XML element insulationCurrentLeakageTest. After the superclass constructor, init removes the
 * Lower Limit parameter, sets ampere on the upper limit, passes volt to setVal2BaseUnit and
 * appends a Measurement Offset parameter. FinalDeviceTestResults reports the maximum measured
 * value for this type when no LAST, MAX or MIN evaluation mode is set and min and max differ.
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

@XmlRootElement(name = "insulationCurrentLeakageTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "icurrteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class InsulationCurrentLeakageTest extends DeviceTestStep {

	/**
	 * Default constructor. Removes the lower limit; default unit for upper limit: Ampere.
	 */
	public InsulationCurrentLeakageTest() {
		init();
	}

	public InsulationCurrentLeakageTest(final DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		// The local lowerLimit hides the inherited field of the same name. The parameter named
		// "Lower Limit" is removed from the collection that getTestParameters returns. When no
		// such parameter exists, nothing is removed.
		final DeviceTestParameterNumeric lowerLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(),
				deviceParameter -> "Lower Limit".equals(deviceParameter.getParameterName())).orNull();
		if (lowerLimit != null) {
			getTestParameters().remove(lowerLimit);
		}
		upperLimit.setParameterUnit(SI.AMPERE);
		upperLimit.setSetUnit(SI.AMPERE);
		
		setVal2BaseUnit(SI.VOLT);
		
		// Every init call appends a new Measurement Offset in ampere, built with the values -0.1,
		// 0.1 and 0 and set in microampere.
		final DeviceTestParameterNumeric offset = new DeviceTestParameterNumeric("Measurement Offset", SI.AMPERE, -0.1, 0.1, 0d, SI.MICRO(SI.AMPERE));
		addToTestParameters(offset);
	}

	/**
	 * Overwritten toString() method. Returns the value of the "Testname" test parameter (the name of the test step) and adds [CurrLeak] in the end.
	 */
	@Override
	public String toString() {
		final DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(),
				deviceParameter -> "Testname".equals(deviceParameter.getParameterName())).orNull();
		final String name = namePar != null ? namePar.getTextValue() : "";
		// A Testname of P7 gives "P7 [CurrLeak]". A missing or empty name gives "[Insulation
		// Current Leakage Test]".
		if (null != name && !name.equals("")) {
			return name + " [CurrLeak]";
		}
		return "[Insulation Current Leakage Test]";
	}
}
