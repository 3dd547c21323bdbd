/*
 * Parameter that holds a bit pattern as a string, stored in column bitSet of table
 * devicetestparameterbits, which is joined to the base table by parameter_id.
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

@XmlRootElement(name = "deviceTestParameterBits")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="devicetestparameterbits")
@PrimaryKeyJoinColumn(name="parameter_id")
public class DeviceTestParameterBits extends DeviceTestParameter {
	@XmlElement
	@Column(name="bitSet")
	private String bits;
	
	public DeviceTestParameterBits() {
	}
	
	public DeviceTestParameterBits(String name, String bitString) {
		setParameterName(name);
		setBitSet(bitString);
		setBitSet(bitString);
	}
	
	/**
	 * Copies only the name and bits; the id, step and position keep their defaults, so the copy
	 * needs a step before it is saved.
	 */
	public DeviceTestParameterBits(DeviceTestParameterBits makeCopyOf) {
		setParameterName(makeCopyOf.getParameterName());
		setBitSet(makeCopyOf.getBits());
	}

	public String getBits() {
		return bits;
	}

	public void setBitSet(String bits) {
		this.bits = bits;
	}
}
