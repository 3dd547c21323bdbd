/*
 * Correction step: it replaces the inherited parameter list with a correction type, a cable length
 * and a spot frequency, and keeps any existing "Function" parameter by appending it last. When
 * built with a provider whose device name contains the checked marker, it empties the list
 * instead. toString labels the step from a "Testname" parameter.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

import javax.measure.quantity.Frequency;
import javax.measure.unit.SI;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@PrimaryKeyJoinColumn(name = "step_id")
@Table(name = "correctionstep")
@XmlRootElement(name = "correction")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Correction extends DeviceTestStep {

	public Correction() {
		super();
		// With no provider there is no device name to check, so the standard parameter set is
		// always built.
		init();
	}

	public Correction(DevicePluginProvider pluginProvider) {
		super(pluginProvider);

		// The check is a case-sensitive substring match on the device name.
		if (pluginProvider.getDeviceName().contains("GOM-805")) {
			initGOM805();
		} else {
			init();
		}

	}

	private void init() {
		DeviceTestParameterList function = null;
		try {
			// If a "Function" parameter exists but is not a list parameter, the cast throws;
			// function stays null, and the clear below drops that parameter.
			function = (DeviceTestParameterList) Iterables.tryFind(getTestParameters(), //
					deviceParameter -> {
						return "Function".equals(deviceParameter.getParameterName());
					}).orNull();
		} catch (Exception e) {
			System.out.println("No function parameter found");
		}
		// The list is cleared only after "Function" has been captured, so that parameter can be
		// added back.
		this.getTestParameters().clear();

		// correction type, cable length and spot frequency; the function parameter is kept
		DeviceTestParameterList open_short = new DeviceTestParameterList("Type",
				Arrays.asList("OPEN", "SHORT", "SPOT1:SHORT", "SPOT1:OPEN", "SPOT2:SHORT", "SPOT2:OPEN", "SPOT3:SHORT",
						"SPOT3:OPEN"),
				"SHORT", true);

		DeviceTestParameterList len = new DeviceTestParameterList("Cable Length",
				Arrays.asList("0M", "1M", "2M", "4M"), "1M", true);
		// Spot frequency in hertz, ranging from 20 Hz to 300 kHz with a default of 1 kHz.
		DeviceTestParameterNumeric<Frequency> frqSportCorrection = new DeviceTestParameterNumeric<>("SPOT Frequency",
				SI.HERTZ, 20d, 300e3d, 1e3d, SI.HERTZ);

		// Cable length, type and frequency get indices 0, 1 and 2; "Function", when present, gets
		// 3.
		this.addAllToTestParameters(//
				Arrays.asList(len, open_short, frqSportCorrection));
		if (null != function) {
			this.addToTestParameters(function);
		}
	}

	private void initGOM805() {
		// the GOM-805 correction step offers no parameters
		System.out.println("Init GOM805");
		
		// This variant clears the list and adds nothing back, so the step has no parameters at
		// all.
		getTestParameters().clear();
	}

	@Override
	public String toString() {
		// add some string representation of this test step; use the Testname test
		// parameter if it exists
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables
				.tryFind(getTestParameters(), deviceParameter -> {
					return "Testname".equals(deviceParameter.getParameterName());
				}).orNull();
		// Both init paths clear the list without adding "Testname", so this returns "[Correction]"
		// unless a name parameter is added later.
		String name = namePar != null ? namePar.getTextValue() : "";
		if (null == name || name.equals("")) {
			return "[Correction]";
		}
		return name + " [CORR]";
	}
}
