/*
 * Parameter that holds one boolean flag, stored as a string column through
 * BooleanToStringConverter.
 */
package com.telratec.st_caplink.spi.parameter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "deviceTestParameterBool")
@XmlAccessorType(XmlAccessType.FIELD)

@Entity
@Table(name="devicetestparameterbool")
@PrimaryKeyJoinColumn(name="parameter_id")


public class DeviceTestParameterBool extends DeviceTestParameter {
	@XmlElement
	
	@Convert(converter = BooleanToStringConverter.class)
	private boolean val;
	
	/**
	 * Assigns the protected name field directly instead of using the setter.
	 */
	public DeviceTestParameterBool(String name, boolean initalVal) {
		parameterName=name;
		setVal(initalVal);
	}
	
	/**
	 * Copies only the name and value; the id, step and position are not taken over.
	 */
	public DeviceTestParameterBool(DeviceTestParameterBool makeCopyOf) {
		parameterName=makeCopyOf.getParameterName();
		setVal(makeCopyOf.isVal());
	}
	public DeviceTestParameterBool() {
	}
	public boolean isVal() {
		return val;
	}
	public void setVal(boolean val) {
		this.val = val;
	}
}
