/*
 * Device test step that reuses the parent's lowerLimit and upperLimit parameters as time values.
 * At construction, both get seconds as parameter unit, milliseconds as set unit, and fixed bounds
 * on the values they accept.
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

@XmlRootElement(name = "voltageCurveTest")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "voltagecurveteststep")
@PrimaryKeyJoinColumn(name = "step_id")
public class VoltageCurveTest extends DeviceTestStep {

	public VoltageCurveTest() {
		super();
		init();
	}

	public VoltageCurveTest(DevicePluginProvider pluginProvider) {
		super(pluginProvider);
		init();
	}

	private void init() {
		// Needs the inherited lowerLimit and upperLimit to be non-null here, since init runs right
		// after super.
		this.lowerLimit.setParameterUnit((Unit) SI.SECOND);
		this.lowerLimit.setSetUnit(SI.MILLI((Unit) SI.SECOND));
		// Both limits share the bound 0.5 above; only the floor differs, 0.001 for lowerLimit and
		// 0.002 for upperLimit.
		this.lowerLimit.setParamterUpperLimit(0.5);
		this.lowerLimit.setParamterLowerLimit(0.001);
		this.upperLimit.setParameterUnit((Unit) SI.SECOND);
		this.upperLimit.setSetUnit(SI.MILLI((Unit) SI.SECOND));
		this.upperLimit.setParamterUpperLimit(0.5);
		this.upperLimit.setParamterLowerLimit(0.002);
	}

	@Override
	public String toString() {
		DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), it ->
			"Testname".equals(it.getParameterName())
		).orNull();
		// A Testname of "V1" gives "V1 [VCurve]".
		String name = (namePar != null) ? namePar.getTextValue() : "";
		if (null != name && !name.equals("")) {
			return name + " [VCurve]";
		} else {
			return "[Voltage Curve Test]";
		}
	}

}
