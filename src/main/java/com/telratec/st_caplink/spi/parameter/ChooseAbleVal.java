/*
 * One selectable entry of a list parameter, kept as a cached JPA entity and written to XML with
 * only its text and position.
 */
package com.telratec.st_caplink.spi.parameter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@XmlRootElement(name = "chooseAbleVal")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ChooseAbleVal {
	
	/**
	 * Generated by persistence and left out of XML.
	 */
	@XmlTransient
	@Id
	@GeneratedValue
	private Long chooseableval_id;
	
	/**
	 * Must be set before saving because the column is non-nullable;
	 * DeviceTestParameterList.setChooseableVals sets it on every entry it creates.
	 */
	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "parameter_id", nullable = false)
	private DeviceTestParameterList devicetestparameterlist;

	
	/**
	 * Starts as an empty string when the no-argument constructor is used.
	 */
	@XmlElement
	private String val = "";
	/**
	 * Position within the owning list, kept under the same column name the list's order column
	 * uses.
	 */
	@XmlElement
	private int ord_ind;
	
	public ChooseAbleVal() {
	}
	public ChooseAbleVal(String val) {
		this.val=val;
	}
	
   /**
    * Returns only the text, so anything that renders the object as a string shows the value
    * itself.
    */
   @Override
    public String toString() {
    	return val;
    }
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}
	public DeviceTestParameterList getDeviceTestParameterList() {
		return devicetestparameterlist;
	}
	public void setDeviceTestParameterList(DeviceTestParameterList deviceTestParameterList) {
		this.devicetestparameterlist = deviceTestParameterList;
	}
	public int getOrd_ind() {
		return ord_ind;
	}
	public void setOrd_ind(int ord_ind) {
		this.ord_ind = ord_ind;
	}

}
