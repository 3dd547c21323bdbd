/*
 * Represents one label template variable as a persisted entity held in Hibernate's second-level
 * read-write cache. It records a name, the id of the step it came from, a selected flag and an
 * ord_ind position. Each row belongs to one ParameterLabelTemplate through a non-nullable
 * parameter_id column, so ParameterLabelTemplate.initTestSteps sets the owner before adding the
 * row to its list. In XML, the generated id and the owner link are left out, so only ord_ind,
 * name, step_id and selected are written.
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

@XmlRootElement(name="parameterLabelTemplateVariable")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ParameterLabelTemplateVariable {
	/**
	 * The provider assigns this on insert; a new object holds 0 until then.
	 */
	@XmlTransient
    @Id
    @GeneratedValue
    private int parameterlabeltemplatevariable_id;
	/**
	 * Must be set before the row is written, since the join column is not nullable; the field name
	 * is the one that mappedBy refers to in ParameterLabelTemplate.
	 */
	@XmlTransient
    @ManyToOne
    @JoinColumn(name="parameter_id", nullable=false)
    private ParameterLabelTemplate parameterlabeltemplate;
	@XmlElement
	private int ord_ind;
	@XmlElement
	private String name;
	@XmlElement
	private int step_id;
	@XmlElement
	@Convert(converter = BooleanToStringConverter.class)
	private boolean selected;
	
	public ParameterLabelTemplateVariable() {
		super();
	}
	
	/**
	 * Leaves the owner link and ord_ind unset; the caller supplies them, as initTestSteps does.
	 */
	public ParameterLabelTemplateVariable(String name, int step_id, boolean selected) {
		super();
		setName(name);
		setStep_id(step_id);
		setSelected(selected);
	}

	public int getParameterlabeltemplatevariable_id() {
		return parameterlabeltemplatevariable_id;
	}

	public void setParameterlabeltemplatevariable_id(int parameterlabeltemplatevariable_id) {
		this.parameterlabeltemplatevariable_id = parameterlabeltemplatevariable_id;
	}

	public ParameterLabelTemplate getParameterLabelTemplate() {
		return parameterlabeltemplate;
	}

	public void setParameterLabelTemplate(ParameterLabelTemplate parameterLabelTemplate) {
		this.parameterlabeltemplate = parameterLabelTemplate;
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
	 * Returns the bare name, which is null if none was set.
	 */
	@Override
	public String toString() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
