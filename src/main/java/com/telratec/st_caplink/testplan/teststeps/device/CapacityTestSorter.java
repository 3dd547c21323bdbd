/*
 * Capacitance step that sorts parts into categories. Building it sets the value and limit units to
 * farad, renames the inherited upper and lower limits to category 1, and appends limits for
 * category 2 and for a secondary value, along with a flag that switches the secondary limit on.
 * toString builds its label from "Testname" the same way the plain capacity test does.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

import javax.measure.quantity.ElectricCapacitance;
import javax.measure.quantity.Dimensionless;
import javax.measure.unit.SI;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@PrimaryKeyJoinColumn(name = "step_id")
@Table(name = "cptestsorterstep")
@XmlRootElement(name = "capacityTestSorter")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class CapacityTestSorter extends DeviceTestStep {

	public CapacityTestSorter() {
		super();
		init();
	}

	public CapacityTestSorter(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		// set prefix unit to farad.
		setVal1BaseUnit(SI.FARAD);
		this.lowerLimit.setParameterUnit(SI.FARAD);
		this.lowerLimit.setSetUnit(SI.FARAD);
		this.upperLimit.setParameterUnit(SI.FARAD);
		this.upperLimit.setSetUnit(SI.FARAD);

		// rename upper and lower limits to category 1
		@SuppressWarnings("unchecked")
		DeviceTestParameterNumeric<ElectricCapacitance> upperLimit = (DeviceTestParameterNumeric<ElectricCapacitance>) Iterables
				.tryFind(getTestParameters(), deviceParameter -> {
					return "Upper Limit".equals(deviceParameter.getParameterName());
				}).orNull();
		if (upperLimit != null) {
			upperLimit.setParameterName("Category 1 - Up Limit");
		}

		// Renaming the inherited lower limit makes the existing pair serve as category 1 instead
		// of adding a new pair.
		@SuppressWarnings("unchecked")
		DeviceTestParameterNumeric<ElectricCapacitance> lowerLimit = (DeviceTestParameterNumeric<ElectricCapacitance>) Iterables
				.tryFind(getTestParameters(), deviceParameter -> {
					return "Lower Limit".equals(deviceParameter.getParameterName());
				}).orNull();
		if (lowerLimit != null) {
			lowerLimit.setParameterName("Category 1 - Low Limit");
		}

		// The category 2 limits are in farad with a default of 0, over the same symmetric bounds
		// for both.
		DeviceTestParameterNumeric<ElectricCapacitance> bin2up = new DeviceTestParameterNumeric<>("Category 2 - Up Limit",
				SI.FARAD, -1.7976931348623156E300, 1.7976931348623156E300, 0.0d, SI.FARAD);
		DeviceTestParameterNumeric<ElectricCapacitance> bin2low = new DeviceTestParameterNumeric<>("Category 2 - Low Limit",
				SI.FARAD, -1.7976931348623156E300, 1.7976931348623156E300, 0.0d, SI.FARAD);
		DeviceTestParameterBool useSecValLimit = new DeviceTestParameterBool("Use Sec Val Limit", true);
		// The secondary-value limits have null units, so they are plain numbers with a default of
		// 0; the flag before them is on by default.
		DeviceTestParameterNumeric<Dimensionless> secValUp = new DeviceTestParameterNumeric<>("Sec Val - Up Limit",
				null, -1.7976931348623156E300, 1.7976931348623156E300, 0.0d, null);
		DeviceTestParameterNumeric<Dimensionless> secValLow = new DeviceTestParameterNumeric<>("Sec Val - Low Limit",
				null, -1.7976931348623156E300, 1.7976931348623156E300, 0.0d, null);
		// Appended in this order after the existing parameters, so with n parameters already
		// present, "Category 2 - Low Limit" gets index n and "Sec Val - Up Limit" gets n+4.
		this.addAllToTestParameters(Arrays.asList(bin2low, bin2up, useSecValLimit, secValLow, secValUp));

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
			// With no name the label is "[Capacity Test with sort]"; a name of "B1" gives "B1
			// [Csort]".
			return "[Capacity Test with sort]";
		}
		return name + " [Csort]";
	}

}
