/*
 * Contract that every plugin found by the ServiceLoader implements: it names itself, reports its
 * version, firmware, commands and interfaces, accepts settings and a chosen interface, supplies
 * device test steps with their parameters and value captions, and starts and stops measurements.
 */
package com.telratec.st_caplink.spi;

import com.telratec.st_caplink.bo.Command;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;

import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public interface DevicePluginProvider {
	/**
	 * This name is the key in the manager's map and the middle part of the plugin's property keys.
	 */
	public String getDeviceName();
	public String getPluginVersion();
	public List<String> getSupportedFirmwareVersions();
	public Map<String, Command> getSupportedCommands();
	public List<DeviceInterface> getSupportedInterfaces();
	public void setDeviceSettings(List<Pair<String,String>> properties);
	/**
	 * The manager calls this while loading, passing an interface built from the plugin's ".com"
	 * property.
	 */
	public void setSelectedInterface(DeviceInterface deviceInterface);
	public DeviceInterface getSelectedInterface();
	public List<DeviceTestStep> getProvidedTests();
	public void setTest(DeviceTestStep testStep);
	public boolean startMeasurement();
	public void stopMeasurement();
	public List<DeviceTestParameter> getDeviceParameter(TestStep testStep);
	public String getFirstValCaption(TestStep testStep);
	public String getSecondValCaption(TestStep testStep);

	public String getTestMessage();
	public String getTestMessageResponse();

}
