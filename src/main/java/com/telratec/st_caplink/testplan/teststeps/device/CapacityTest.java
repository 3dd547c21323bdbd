/*
 * Capacitance measurement step: building it switches the inherited upper and lower limits, plus a
 * "Meas Setup Offset" parameter if the inherited list has one, to farad. toString labels the step
 * from its "Testname" parameter.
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

@Entity
@PrimaryKeyJoinColumn(name = "step_id")
@Table(name = "cpteststep")
@XmlRootElement(name = "capacityTest")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class CapacityTest extends DeviceTestStep {

	public CapacityTest() {
		super();
		// init runs after super(...), so it sees the limit fields and the parameter list the
		// superclass has set up.
		init();
	}

	public CapacityTest(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		// set prefix unit to farad.
		this.lowerLimit.setParameterUnit(SI.FARAD);
		this.lowerLimit.setSetUnit(SI.FARAD);
		this.upperLimit.setParameterUnit(SI.FARAD);
		this.upperLimit.setSetUnit(SI.FARAD);
		// If a parameter named "Meas Setup Offset" is not numeric, the cast throws; the catch
		// prints a message and leaves the units unchanged.
		try {
			// the measurement setup offset is given in farad as well
			DeviceTestParameterNumeric<?> offset = (DeviceTestParameterNumeric<?>) Iterables
					.tryFind(getTestParameters(), deviceParameter -> {
						return "Meas Setup Offset".equals(deviceParameter.getParameterName());
					}).orNull();
			if (offset != null) {
				offset.setParameterUnit(SI.FARAD);
				offset.setSetUnit(SI.FARAD);
			}
		} catch (Exception e) {
			System.out.println("Error setting unit for Meas Setup Offset");
		}

	}

	@Override
	public String toString() {
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables
				.tryFind(getTestParameters(), deviceParameter -> {
					return "Testname".equals(deviceParameter.getParameterName());
				}).orNull();
		// A missing parameter or an empty name gives the generic label; a name of "C1" gives "C1
		// [C]".
		String name = namePar != null ? namePar.getTextValue() : "";
		if (null == name || name.equals("")) {
			return "[Capacity Test]";
		}
		return name + " [C]";
	}

}
