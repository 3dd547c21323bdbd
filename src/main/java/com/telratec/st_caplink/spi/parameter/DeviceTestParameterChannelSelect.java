/*
 * Parameter that holds a channel selection as a string of L and H letters. It is stored in that
 * form and shown with an empty box for L and a filled square for H.
 */
package com.telratec.st_caplink.spi.parameter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "deviceTestParameterChannelSelect")
@XmlAccessorType(XmlAccessType.FIELD)

@Entity

@Table(name="devicetestparameterchannelselect")
@PrimaryKeyJoinColumn(name="parameter_id")

public class DeviceTestParameterChannelSelect extends DeviceTestParameter {
	@XmlElement
	private String channelStr;

	public DeviceTestParameterChannelSelect() {
	}
	
	public DeviceTestParameterChannelSelect(String name, String channs) {
		setParameterName(name);
		setChannelStr(channs);
	}
	
	public DeviceTestParameterChannelSelect(DeviceTestParameterChannelSelect makeCopyOf) {
		setParameterName(makeCopyOf.getParameterName());
		setChannelStr(makeCopyOf.getChannelStr());
	}

	public String getChannelStr() {
		// Converts every L to an empty box and every H to a filled square, so a stored "LHH" comes
		// back as empty, filled, filled.
		return channelStr.replace("L", "\u2610").replace("H", "\u25A0");
	}

	public void setChannelStr(String channs) {
		// Accepts either form and stores it as letters, so values taken from the getter can be set
		// back unchanged.
		channelStr = channs.replace("\u2610", "L").replace("\u25A0", "H");
	}
	/**
	 * Converts again so that a value written straight into the field, as field-access XML binding
	 * does, still comes back as L and H letters.
	 */
	public String getChannelStrHighLow() {
		return channelStr.replace("\u2610", "L").replace("\u25A0", "H");
	}
}
