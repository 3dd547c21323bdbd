package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

import javax.measure.quantity.ElectricPotential;
import javax.measure.unit.SI;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@PrimaryKeyJoinColumn(name = "step_id")
@Table(name = "chargecapacitor")
@XmlRootElement(name = "chargeCapacitor")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class ChargeCapacitor extends DeviceTestStep {

	public ChargeCapacitor() {
		super();
		init();
	}

	public ChargeCapacitor(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		// A missing limit stays null. removeAll then matches it only against null entries, so
		// nothing else is removed.
		DeviceTestParameterNumeric<?> upperLimit = (DeviceTestParameterNumeric<?>) Iterables
				.tryFind(getTestParameters(), deviceParameter -> {
					return "Upper Limit".equals(deviceParameter.getParameterName());
				}).orNull();
		DeviceTestParameterNumeric<?> lowerLimit = (DeviceTestParameterNumeric<?>) Iterables
				.tryFind(getTestParameters(), deviceParameter -> {
					return "Lower Limit".equals(deviceParameter.getParameterName());
				}).orNull();
		// With orphanRemoval, the removed limits are deleted once the step is saved. The remaining
		// indices are not renumbered.
		getTestParameters().removeAll(Arrays.asList(upperLimit, lowerLimit));
		// Val2 is measured in milliampere and val1 in volt, as getUpperLimitValue sets them.
		setVal2BaseUnit(SI.MILLI(SI.AMPERE));
		setVal1BaseUnit(SI.VOLT);

	}

	@Override
	public String toString() {
		// add some string representation of this test step; use the Testname test
		// parameter
		// if it exists
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables
				.tryFind(getTestParameters(), deviceParameter -> {
					return "Testname".equals(deviceParameter.getParameterName());
				}).orNull();
		String name = namePar != null ? namePar.getTextValue() : "";
		if (null == name || name.equals("")) {
			return "[Charge Capacitor]";
		}
		return name + " [CHCAP]";
	}

	@Override
	public double getUpperLimitValue() {
		// Every call sets val2 to milliampere, the unit init sets. The value returned is the
		// Voltage setpoint in its base unit, or 0 when there is no Voltage parameter.
		setVal2BaseUnit(SI.MILLI(SI.AMPERE));
		setVal1BaseUnit(SI.VOLT);
		@SuppressWarnings("unchecked")
		DeviceTestParameterNumeric<ElectricPotential> voltagePar = (DeviceTestParameterNumeric<ElectricPotential>) Iterables
				.tryFind(getTestParameters(), deviceParameter -> {
					return "Voltage".equals(deviceParameter.getParameterName());
				}).orNull();
		if (voltagePar != null) {
			return voltagePar.getSetValBase();
		}
		return 0d;
	}

}
