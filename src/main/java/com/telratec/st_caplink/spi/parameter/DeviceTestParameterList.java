/*
 * Parameter that offers a list of text choices and holds one chosen value. The choices are stored
 * as ChooseAbleVal rows owned by this list, saved and deleted along with it, and ordered by
 * ord_ind. Unless notNull is set, "-" is added as the empty choice. When notNull is set and
 * nothing has been chosen, the first choice becomes the chosen value when it is first read. The
 * constructors therefore set notNull before the choices.
 */
package com.telratec.st_caplink.spi.parameter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "deviceTestParameterList")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity

@Table(name="devicetestparameterlist")

@PrimaryKeyJoinColumn(name="parameter_id")

public class DeviceTestParameterList extends DeviceTestParameter {
	/**
	 * The rows are created, saved and removed together with this parameter, and their list order
	 * is stored in ord_ind.
	 */
	@XmlElementWrapper(name = "chooseableValues")
	@XmlElement(name = "chooseableValue")
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "devicetestparameterlist", orphanRemoval = true, fetch = FetchType.LAZY)
	@OrderColumn(name = "ord_ind")
	private List<ChooseAbleVal> chooseableVals = new ArrayList<>();

	
	/**
	 * Returns the live entity list, so changes made through it change the stored entries.
	 */
	public List<ChooseAbleVal> getChooseableValsInternal() {
		return chooseableVals;
	}
	public void setChooseableValsInternal(List<ChooseAbleVal> chooseableVals) {
		this.chooseableVals = chooseableVals;
	}
	@XmlElement
	private String chosenVal = "";
	/**
	 * The column name is quoted so the database uses it exactly as written.
	 */
	@XmlElement
	@Convert(converter = BooleanToStringConverter.class)
	@Column(name = "\"NOTNULL\"")
	private boolean notNull =false;

	
	public DeviceTestParameterList() {
		checkForNullIfAllowed();
	}

	public DeviceTestParameterList(String name, List<String> chooseableValues, boolean notNull) {
		parameterName = name;
		// Set before setChooseableVals because that method reads notNull to decide whether to add
		// "-".
		this.notNull=notNull;
		setChooseableVals(chooseableValues);
		checkForNullIfAllowed();
	}

	public DeviceTestParameterList(String name, List<String> chooseableValues, String setVal, boolean notNull) {
		parameterName = name;
		setChosenVal(setVal);
		this.notNull=notNull;
		setChooseableVals(chooseableValues);
		checkForNullIfAllowed();
	}
	
	public DeviceTestParameterList(String name, List<String> chooseableValues, String setVal) {
		parameterName = name;
		setChosenVal(setVal);	
		// A preset value other than the empty string makes the list non-nullable: "5V" gives
		// notNull true and no "-", while "" keeps it false and "-" is appended.
		if(!"".equals(setVal)) {
			notNull=true;
		}
		setChooseableVals(chooseableValues);
		checkForNullIfAllowed();
	}

	/**
	 * notNull is not taken over, so the copy starts with false and gets "-" added if the source
	 * list lacks it. getChooseableVals builds a new list, so the source's own list is not touched.
	 */
	public DeviceTestParameterList(DeviceTestParameterList makeCopyOf) {
		parameterName=makeCopyOf.getParameterName();
		setChosenVal(makeCopyOf.getChosenVal());
		setChooseableVals(makeCopyOf.getChooseableVals());
		checkForNullIfAllowed();
	}
	
	private void checkForNullIfAllowed() {
	}
	
	/**
	 * Builds a new list of the entry texts in stored order.
	 */
	public List<String> getChooseableVals() {
		List<String> returnList = new ArrayList<>();
		for(ChooseAbleVal tmp: chooseableVals) {
			returnList.add(tmp.getVal());
		}
		return returnList ;
	}

	public void setChooseableVals(List<String> newChooseableVals) {
		chooseableVals = new ArrayList<>(); 
		// lists that may stay unset offer "-" as the empty choice
		if(!notNull && !newChooseableVals.contains("-")) {
			newChooseableVals.add("-");
		}

		// The index becomes ord_ind: ["A","B"] with notNull false gives A at 0, B at 1 and "-" at
		// 2.
		for(int i=0; i<newChooseableVals.size(); i++) {
			ChooseAbleVal val = new ChooseAbleVal(newChooseableVals.get(i)); 
			val.setDeviceTestParameterList(this); 
			val.setOrd_ind(i); 
			chooseableVals.add(val); 
		}
	}

	public String getChosenVal() {
		// With notNull set and nothing chosen, the first choice is stored and returned: choices A
		// and B give "A". A nullable list keeps returning the empty string.
		if("".equals(chosenVal) && chooseableVals.iterator().hasNext() && this.notNull) {
			chosenVal =  chooseableVals.iterator().next().getVal();
		}
		return chosenVal;
	}

	public void setChosenVal(String chosenVal) {
		this.chosenVal = chosenVal;
	}
}
