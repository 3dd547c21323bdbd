/*
 * Holds a named text value and a file type as a device test parameter. It is stored in its own
 * table, joined to the parent row by parameter_id, and bound to XML field by field. Its private
 * textValue shadows the parent's. Calls to getTextValue and setTextValue made through the parent
 * type therefore reach this field. After reading XML, afterUnmarshal fills the field from the
 * parent's value if it is still null.
 */
package com.telratec.st_caplink.spi.parameter.pathparameter;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "deviceTestParameterOpenFilePath")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "devicetestparameteropenfilepath")
@PrimaryKeyJoinColumn(name = "parameter_id")
public class DeviceTestParameterOpenFilePath extends DeviceTestParameterText {
	
	@XmlElement
	@Column(name = "textValue")
	private String textValue;
	
	@XmlElement
	@Column(name = "fileType")
	private String fileType;
	
	public DeviceTestParameterOpenFilePath() {
		super();
	}
	
	/**
	 * Goes through the overridden setters, so the value lands in this class's field and not in the
	 * parent's.
	 */
	public DeviceTestParameterOpenFilePath(String name, String value, String fileType) {
		super();
		this.parameterName = name;
		this.setTextValue(value);
		this.setFileType(fileType);
	}
	
	/**
	 * Only name, value and file type are taken over; everything else inherited starts as the
	 * no-argument constructor leaves it.
	 */
	public DeviceTestParameterOpenFilePath(DeviceTestParameterOpenFilePath makeCopyOf) {
		super();
		this.parameterName = makeCopyOf.getParameterName();
		this.setTextValue(makeCopyOf.getTextValue());
		this.setFileType(makeCopyOf.getFileType());
	}

	/**
	 * On import JAXB puts the element textValue into the parent's field of that name; the value
	 * is taken over into this class's own.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		// A value already read into this field is kept; super.getTextValue() bypasses the override
		// and returns the parent's value.
		if (textValue == null) {
			textValue = super.getTextValue();
		}
	}

	@Override
	public String getTextValue() {
		return textValue;
	}

	@Override
	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
