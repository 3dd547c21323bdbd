/*
 * Device test step that drops the parent's two limit parameters right after construction and names
 * itself from its Testname parameter; it is stored by JPA in a table joined on step_id and bound
 * to XML by field.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "setRelaisMatrix")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "setrelaisstep")
@PrimaryKeyJoinColumn(name = "step_id")
public class SetRelaisMatrix extends DeviceTestStep {

	public SetRelaisMatrix() {
		super();
		init();
	}

	public SetRelaisMatrix(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	/**
	 * Called by both constructors after super, so it edits the list the parent constructor filled.
	 * Each lookup takes the first parameter with that exact name and casts it to the numeric type.
	 */
	private void init() {
		DeviceTestParameterNumeric upperLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), it ->
			"Upper Limit".equals(it.getParameterName())
		).orNull();
		getTestParameters().remove(upperLimit);
		DeviceTestParameterNumeric lowerLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), it ->
			"Lower Limit".equals(it.getParameterName())
		).orNull();
		getTestParameters().remove(lowerLimit);
	}

	@Override
	public String toString() {
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), it ->
			"Testname".equals(it.getParameterName())
		).orNull();
		// A missing Testname parameter or empty text falls through to the fixed label; a Testname
		// of "R1" gives "R1 [RMX]".
		String name = (namePar != null) ? namePar.getTextValue() : "";
		if (null != name && !name.equals("")) {
			return name + " [RMX]";
		} else {
			return "[Set Relais Matrix]";
		}
	}

}
