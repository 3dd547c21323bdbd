/*
 * Abstract root of every parameter attached to a test step. With JOINED inheritance, the shared
 * fields live in table devicetestparameter and each subclass's fields sit in its own table, linked
 * by parameter_id. XmlSeeAlso lists the concrete classes so JAXB can write and read the actual
 * subclass wherever this base type appears.
 */
package com.telratec.st_caplink.spi.parameter;

import com.telratec.st_caplink.testplan.teststeps.TestStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlTransient;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ ChooseAbleVal.class, DeviceTestParameterBits.class, DeviceTestParameterBool.class, DeviceTestParameterChannelSelect.class,
		DeviceTestParameterList.class, DeviceTestParameterNumeric.class, DeviceTestParameterText.class,
		ParameterCheckListOfTestSteps.class, ParameterLabelTemplate.class, ParameterLabelTemplateVariable.class,
		TestStepSelectedReference.class })
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "devicetestparameter")
@Inheritance(strategy=InheritanceType.JOINED)
public abstract class DeviceTestParameter {
	// Protected so subclass constructors can assign it directly, as the Bool and List parameters
	// do.
	@XmlElement
	protected String parameterName;
	// Generated by persistence and left out of XML, so a parameter read from XML has the int
	// default of 0 here.
	@XmlTransient
	@Id
	@GeneratedValue
	private int parameter_id;
	// Required in the database but left out of XML, so a parameter read from XML has no step until
	// setTestStep is called.
	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "step_id", nullable = false)
	private TestStep teststep;
	// Position among the step's parameters; unlike the id and step, it is written to XML.
	@XmlElement
	private int ord_ind;

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}
	
	public TestStep getTestStep() {
		return teststep;
	}
	
	public void setTestStep(TestStep testStep) {
		this.teststep = testStep;
	}
	public int getOrd_ind() {
		return ord_ind;
	}
	public void setOrd_ind(int ord_ind) {
		this.ord_ind = ord_ind;
	}
	public int getParameter_id() {
		return parameter_id;
	}
	public void setParameter_id(int parameter_id) {
		this.parameter_id = parameter_id;
	}

}
