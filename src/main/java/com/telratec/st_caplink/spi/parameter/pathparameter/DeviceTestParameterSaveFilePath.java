/*
 * Stores a save-file path and its file type as a device test parameter, in its own table joined to
 * the parent row by parameter_id. It has no XML annotations and no afterUnmarshal hook. Its
 * private textValue is set only through constructors or setters. The overridden accessors send
 * parent-type calls to that field.
 */
package com.telratec.st_caplink.spi.parameter.pathparameter;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "devicetestparametersavefilepath")
@PrimaryKeyJoinColumn(name = "parameter_id")
public class DeviceTestParameterSaveFilePath extends DeviceTestParameterText {
	
	@Column(name = "textValue")
	private String textValue;
	
	@Column(name = "fileType")
	private String fileType;

	public DeviceTestParameterSaveFilePath() {
		super();
	}
	
	public DeviceTestParameterSaveFilePath(String name, String value, String fileType) {
		super();
		this.parameterName = name;
		this.setTextValue(value);
		this.setFileType(fileType);
	}
	
	/**
	 * Copies name, value and file type through the getters; other inherited state stays at its
	 * defaults.
	 */
	public DeviceTestParameterSaveFilePath(DeviceTestParameterSaveFilePath makeCopyOf) {
		super();
		this.parameterName = makeCopyOf.getParameterName();
		this.setTextValue(makeCopyOf.getTextValue());
		this.setFileType(makeCopyOf.getFileType());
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
