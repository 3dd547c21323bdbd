/*
 * Represents one checklist entry as a persisted entity held in Hibernate's second-level read-write
 * cache. It records a step name, that step's id and whether the step is selected. Each row belongs
 * to one ParameterCheckListOfTestSteps through a non-nullable parameter_id column, which that
 * class's initTestSteps sets before adding the entry. In XML, the generated id and the owner link
 * are left out, so only ord_ind, name, step_id and selected are written.
 */
package com.telratec.st_caplink.spi.parameter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import javax.persistence.Cacheable;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@XmlRootElement(name="testStepSelectedReference")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TestStepSelectedReference {
	/**
	 * The provider assigns this on insert; a new object holds 0 until then.
	 */
	@XmlTransient
    @Id
    @GeneratedValue
    private int teststepselectedreference_id;
	/**
	 * Must be set before the row is written, since the join column is not nullable; the field name
	 * is the one that mappedBy refers to in ParameterCheckListOfTestSteps.
	 */
	@XmlTransient
    @ManyToOne
    @JoinColumn(name="parameter_id", nullable=false)
    private ParameterCheckListOfTestSteps parameterchecklistofteststeps;
	@XmlElement
	private int ord_ind;
	@XmlElement
	private String name;
	@XmlElement
	private int step_id;
	@XmlElement
	@Convert(converter = BooleanToStringConverter.class)
	private boolean selected;
	
	public TestStepSelectedReference() {
		super();
	}
	
	/**
	 * Leaves the owner link and ord_ind unset; initTestSteps sets only the owner, so ord_ind stays
	 * 0.
	 */
	public TestStepSelectedReference(String name, int step_id, boolean selected) {
		super();
		setName(name);
		setStep_id(step_id);
		setSelected(selected);
	}

	public int getTeststepselectedreference_id() {
		return teststepselectedreference_id;
	}

	public void setTeststepselectedreference_id(int teststepselectedreference_id) {
		this.teststepselectedreference_id = teststepselectedreference_id;
	}

	public ParameterCheckListOfTestSteps getParameterchecklistofteststeps() {
		return parameterchecklistofteststeps;
	}

	public void setParameterchecklistofteststeps(ParameterCheckListOfTestSteps parameterchecklistofteststeps) {
		this.parameterchecklistofteststeps = parameterchecklistofteststeps;
	}

	public int getOrd_ind() {
		return ord_ind;
	}

	public void setOrd_ind(int ord_ind) {
		this.ord_ind = ord_ind;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStep_id() {
		return step_id;
	}

	public void setStep_id(int step_id) {
		this.step_id = step_id;
	}

	/**
	 * initTestSteps reads this flag from the old list to carry a step's selection into the rebuilt
	 * one.
	 */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Returns the bare name, which is null if none was set.
	 */
	@Override
	public String toString() {
		return name;
	}
	
}
