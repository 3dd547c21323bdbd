/*
 * Stores a test parameter holding one free-text value, kept in its own textValue column and
 * written as an XML element. The copy constructor carries over the name and the text.
 */
package com.telratec.st_caplink.spi.parameter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name="deviceTestParameterText")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="devicetestparametertext")
@PrimaryKeyJoinColumn(name="parameter_id")
public class DeviceTestParameterText extends DeviceTestParameter {

	/**
	 * When the parameter is named "Name", the checklist and label template classes read this value
	 * as the name of their entry.
	 */
	@XmlElement
	@Column(name="textValue")
	private String textValue;
	
	public DeviceTestParameterText() {
		super();
	}
	
	public DeviceTestParameterText(String name, String value) {
		this.parameterName = name;
		setTextValue(value);
	}
	
	/**
	 * Copies the reference to the source's string, so both objects share the same immutable value.
	 */
	public DeviceTestParameterText(DeviceTestParameterText makeCopyOf) {
		this.parameterName = makeCopyOf.getParameterName();
		setTextValue(makeCopyOf.getTextValue());
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}
}
