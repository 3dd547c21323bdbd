/*
 * Stores a folder path as the text value of a device test parameter, with no file type. It has its
 * own table, joined to the parent row by parameter_id, and is bound to XML by field. Its private
 * textValue replaces the parent's through the overridden accessors. afterUnmarshal copies in the
 * parent's value when this field stays null after reading XML.
 */
package com.telratec.st_caplink.spi.parameter.pathparameter;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "deviceTestParameterOpenFolderPath")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "devicetestparameteropenfolderpath")
@PrimaryKeyJoinColumn(name = "parameter_id")
public class DeviceTestParameterOpenFolderPath extends DeviceTestParameterText {
	
	@Column(name = "textValue")
	private String textValue;

	public DeviceTestParameterOpenFolderPath() {
		super();
	}
	
	public DeviceTestParameterOpenFolderPath(String name, String value) {
		super();
		this.parameterName = name;
		this.setTextValue(value);
	}
	
	/**
	 * Reads the source's fields directly rather than through getters; since both getters are plain
	 * field reads, the result is the same.
	 */
	public DeviceTestParameterOpenFolderPath(DeviceTestParameterOpenFolderPath makeCopyOf) {
		super();
		this.parameterName = makeCopyOf.parameterName;
		this.setTextValue(makeCopyOf.textValue);
	}
	
	/**
	 * On import JAXB puts the element textValue into the parent's field of that name; the value
	 * is taken over into this class's own.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		// Only a null field is filled, so an own value from the XML wins; super.getTextValue()
		// reads the parent's value past the override.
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
}
