/*
 * Defines the high-voltage device test step, stored in hvteststep and mapped to the XML element
 * highVoltageTest. Both constructors call init after the superclass constructor. init sets the
 * limit units and passes volt to setVal2BaseUnit. For some plugin providers it also adds a
 * Frequency parameter. toString labels the step from its Testname parameter.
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

@XmlRootElement(name = "highVoltageTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "hvteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class HighVoltageTest extends DeviceTestStep {

	/**
	 * Default constructor. Default unit for upper limit: Ampere, default unit for lower limit: Milliampere.
	 */
	public HighVoltageTest() {
		init();
	}

	public HighVoltageTest(final DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		this.lowerLimit.setParameterUnit(SI.AMPERE);
		// The lower limit keeps ampere as its parameter unit but is set in milliampere. The upper
		// limit uses ampere for both.
		this.lowerLimit.setSetUnit(SI.MILLI(SI.AMPERE));

		this.upperLimit.setParameterUnit(SI.AMPERE);
		this.upperLimit.setSetUnit(SI.AMPERE);
		
		setVal2BaseUnit(SI.VOLT);
		// The null check keeps a step with no provider from throwing here. Frequency is added only
		// when the provider's simple class name contains "ST400", and the match is case-sensitive.
		if(getPluginProvider() != null && getPluginProvider().getClass().getSimpleName().contains("ST400")) {
			addToTestParameters(new DeviceTestParameterNumeric("Frequency", SI.HERTZ, 45d, 100000d, 50d, SI.HERTZ));
		}
	}

	/**
	 * Overwritten toString() method. Returns the value of the "Testname" test parameter (the name of the test step) and adds [HV] in the end.
	 */
	@Override
	public String toString() {
		final DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(),
				deviceParameter -> "Testname".equals(deviceParameter.getParameterName())).orNull();
		final String name = namePar != null ? namePar.getTextValue() : "";
		// A Testname of HV1 gives "HV1 [HV]". A missing, null or empty name gives "[HighVoltage
		// Test]".
		if (null != name && !name.equals("")) {
			return name + " [HV]";
		}
		return "[HighVoltage Test]";
	}
}
