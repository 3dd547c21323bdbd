/*
 * Device test step that keeps the parent's parameters, sets the base unit passed to
 * setVal2BaseUnit to the SI farad at construction, and names itself from its Testname parameter.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "tanDTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "dteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class TanDTest extends DeviceTestStep {

	public TanDTest() {
		super();
		init();
	}

	public TanDTest(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		// Done in both constructors after super, so a step created through the no-argument
		// constructor, as JPA and JAXB do, gets the same unit.
		setVal2BaseUnit((Unit) SI.FARAD);
	}

	@Override
	public String toString() {
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), it ->
			"Testname".equals(it.getParameterName())
		).orNull();
		// A Testname of "C1" gives "C1 [TanD]"; a missing parameter or empty text gives "[Tan D
		// Test]".
		String name = (namePar != null) ? namePar.getTextValue() : "";
		if (null != name && !name.equals("")) {
			return name + " [TanD]";
		} else {
			return "[Tan D Test]";
		}
	}

}
