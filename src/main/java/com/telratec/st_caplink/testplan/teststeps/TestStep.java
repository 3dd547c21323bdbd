/*
 * Abstract base entity for one step of a test plan, stored with JPA joined inheritance (each
 * subclass table joins on step_id) and read and written as XML through field access, where
 * @XmlSeeAlso lists the subclasses so a plan's steps can be handled polymorphically. Each step
 * owns an ordered list of parameters, points back to its plan, carries a soft-delete flag, and
 * keeps an in-memory final result from which isFinished and wasSuccesful are derived. Subclasses
 * supply the start and stop behaviour and the JavaFX status and progress properties. Parameters
 * should be added through addToTestParameters so that each one gets its position and a
 * back-reference to this step.
 */
package com.telratec.st_caplink.testplan.teststeps;

import com.telratec.st_caplink.spi.parameter.BooleanToStringConverter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTestSorter;
import com.telratec.st_caplink.testplan.teststeps.device.ChargeCapacitor;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.CurrentValues;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.Discharge;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.HighVoltageTest;
import com.telratec.st_caplink.testplan.teststeps.device.ImpedanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationCurrentLeakageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceWithDCModeTest;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutput;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutputResult;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.SetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.TanDTest;
import com.telratec.st_caplink.testplan.teststeps.device.TurnRatioTest;
import com.telratec.st_caplink.testplan.teststeps.device.VoltageCurveTest;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForDeviceEventStep;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForStartSignal;
import com.telratec.st_caplink.testplan.teststeps.logic.ConditionalGoToStep;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToPDFStep;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.LogicStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * abstract base class for test steps to be run sequentially
 *
 */
@Entity
@Table(name = "teststep")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlSeeAlso({ CapacityTest.class, CapacityTestSorter.class, ChargeCapacitor.class, Correction.class,
		CurrentValues.class, DeviceTestStep.class, Discharge.class, ESRTest.class, HighVoltageTest.class,
		ImpedanceTest.class, InductanceTest.class, InsulationCurrentLeakageTest.class,
		InsulationResistanceTest.class, InsulationResistanceWithDCModeTest.class, PrintLabelStep.class,
		ResetSorterStep.class, ResistanceTest.class, SetDigitalOutput.class, SetDigitalOutputResult.class,
		SetRelaisMatrix.class, SetSorterStep.class, TanDTest.class, TurnRatioTest.class, VoltageCurveTest.class,
		WaitForDeviceEventStep.class, WaitForStartSignal.class, ConditionalGoToStep.class, EnterDUTId.class,
		ExportToPDFStep.class, ExportToTableFileStep.class, GeneratedTextFieldStep.class, InstructionStep.class,
		LogicStep.class, PauseStep.class, RepeatTestPlan.class, TextFieldStep.class })
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class TestStep {

	/**
	 * subclasses must return a Property that reflects the current test status e.g.
	 * with values like "1 of XX, Running..", "Finished", "Stopped".
	 * 
	 * @return the test status string property.
	 */
	public abstract SimpleStringProperty getTestStatus();

	/**
	 * subclasses must return a Property that reflects the current overall progress.
	 * 
	 * @return the double progress property.
	 */
	public abstract DoubleProperty getProgressProperty();

	// The step owns its parameters: cascade ALL with orphanRemoval means a parameter removed from
	// this list is deleted on flush. The list position is stored in the ord_ind column. Because of
	// mappedBy, the parameter side holds the foreign key, which is why addToTestParameters sets
	// the back-reference.
	@XmlElementWrapper(name = "testParameters")
	@XmlElement(name = "parameter")
	@OneToMany(cascade = { CascadeType.ALL }, orphanRemoval = true, mappedBy = "teststep", fetch = FetchType.LAZY)
	@OrderColumn(name = "ord_ind")
	protected List<DeviceTestParameter> testParameters = new ArrayList<>();

	// Generated primary key, left out of XML. equals and compareTo use only this value, so two
	// steps that were never persisted both hold 0 and compare as equal.
	@XmlTransient
	@Id
	@GeneratedValue
	@NotNull
	private int step_id;

	// Owning plan, required in the database (nullable false). It is left out of XML, so a step
	// read from XML needs setTestplan before it can be saved.
	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "plan_id", nullable = false)
	private TestPlan testplan;

	// Soft-delete flag, stored as a string column through BooleanToStringConverter.
	@XmlElement
	@Convert(converter = BooleanToStringConverter.class)
	private boolean deleted;

	// Result of the last run, held only in memory and neither persisted nor written to XML. It
	// stays null until the step finishes, and isFinished and wasSuccesful test exactly that.
	@XmlTransient
	@Transient
	protected FinalDeviceTestResults finalTestResult;

	public abstract boolean startTest();

	public abstract void stopTest();

	public FinalDeviceTestResults getFinalTestResult() {
		return finalTestResult;
	}

	public abstract void setFinalTestResult(FinalDeviceTestResults finalTestResult);

	public TestPlan getTestplan() {
		return testplan;
	}

	public void setTestplan(TestPlan testplan) {
		this.testplan = testplan;
	}

	// Position of this step within its plan, written to XML; it is a separate value from each
	// parameter's own ord_ind.
	@XmlElement
	public int ord_ind;

	public int getOrd_ind() {
		return ord_ind;
	}

	public void setOrd_ind(int ord_ind) {
		this.ord_ind = ord_ind;
	}

	public int getStep_id() {
		return step_id;
	}

	public void setStep_id(int step_id) {
		this.step_id = step_id;
	}

	public List<DeviceTestParameter> getTestParameters() {
		return testParameters;
	}

	public void setTestParameters(List<DeviceTestParameter> testParameters) {
		this.testParameters = testParameters;
	}

	/**
	 * add a parameter and to the list of device test parameters (sets the ordinal
	 * index)
	 * 
	 * @param par the parameter to add
	 */
	public void addToTestParameters(DeviceTestParameter par) {
		// The index is the list size before the add, so parameters are numbered 0, 1, 2 in
		// insertion order; the third parameter added to an empty list gets 2.
		par.setOrd_ind(testParameters.size());
		// Sets the owning side of the mappedBy relation; without it the parameter row would have
		// no link to this step.
		par.setTestStep(this);
		testParameters.add(par);
	}

	/**
	 * add all the parameters of list to the list of device test parameters
	 * 
	 * @param lst the list of parameters to add
	 */
	public void addAllToTestParameters(List<DeviceTestParameter> lst) {
		// Each element goes through addToTestParameters, so indices continue from the current
		// size: adding five to a list of three gives 3 to 7. A null list throws
		// NullPointerException here.
		for (DeviceTestParameter par : lst) {
			addToTestParameters(par);
		}
	}

	public boolean isFinished() {
		// Finished only means a result has been set, whether the step passed or failed.
		return null != getFinalTestResult();
	}

	public boolean wasSuccesful() {
		// The null check comes first, so an unfinished step counts as unsuccessful instead of
		// throwing.
		return (null != getFinalTestResult() && getFinalTestResult().getResult());
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean is_deleted) {
		deleted = is_deleted;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Any TestStep subclass can match, so steps of different types with the same step_id are
		// equal.
		if (!(o instanceof TestStep)) {
			return false;
		}
		TestStep value = (TestStep) o;
		return step_id == value.step_id;
	}

	public int compareTo(TestStep o) {
		// Orders ascending by step_id through Integer.compareTo, which cannot overflow the way a
		// subtraction could.
		return Integer.valueOf(this.step_id).compareTo(Integer.valueOf(o.step_id));
	}

	/**
	 * set the test status
	 * 
	 * @param string the new status text
	 */
	public abstract void setTestStatus(String string);

}
