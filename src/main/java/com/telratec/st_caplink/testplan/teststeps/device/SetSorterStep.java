/*
 * Device test step whose only parameter is a "Depending on" choice list, created only for plugin
 * providers whose device name contains "STM". After construction, updateSorterSteps fills that
 * list's choices with the display strings of every CapacityTestSorter in a test plan. It must be
 * called again whenever those steps are added, removed or renamed, because the choices are plain
 * copies of their labels.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "setSorterStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "setsorterstep")
@PrimaryKeyJoinColumn(name = "step_id")
public class SetSorterStep extends DeviceTestStep {

	public SetSorterStep() {
		super();
		init();
	}

	public SetSorterStep(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	/**
	 * Clears everything the parent constructor added, including any Testname, so toString gives
	 * "[Set Sorter]" unless parameters are added later. With no provider, or a non-STM one, the
	 * list stays empty.
	 */
	public void init() {
		getTestParameters().clear();
		if (getPluginProvider() != null && getPluginProvider().getDeviceName().contains("STM")) {
			DeviceTestParameterList sorterSteps = new DeviceTestParameterList("Depending on", new ArrayList(), "", false);
			sorterSteps.setTestStep(this);
			getTestParameters().addAll(Arrays.asList(new DeviceTestParameterList[]{sorterSteps}));
		}
	}

	public void updateSorterSteps(TestPlan testPlan) {
		if (testPlan == null) {
			return;
		}
		ArrayList<String> allSorterSteps = new ArrayList<>();
		for (TestStep step : testPlan) {
			if (step instanceof CapacityTestSorter) {
				allSorterSteps.add(step.toString());
			}
		}
		// This lookup finds a parameter only when init created one for an STM provider; otherwise
		// it yields null and the next line cannot run.
		DeviceTestParameterList sorterSteps = (DeviceTestParameterList) Iterables.tryFind(getTestParameters(), it ->
			"Depending on".equals(it.getParameterName())
		).orNull();
		sorterSteps.setChooseableVals(allSorterSteps);
	}

	@Override
	public String toString() {
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), it ->
			"Testname".equals(it.getParameterName())
		).orNull();
		String name = (namePar != null) ? namePar.getTextValue() : "";
		if (null != name && !name.equals("")) {
			return name + " [Sort]";
		} else {
			return "[Set Sorter]";
		}
	}

}
