/*
 * Keeps a test parameter holding an ordered list of selectable references to the TextFieldStep
 * entries of a test plan. initTestSteps rebuilds that list from a plan and links each
 * TestStepSelectedReference back to this owner. Because of the cascade and orphan-removal mapping,
 * a reference dropped from the list is deleted when the owner is saved. The list order is kept in
 * the ord_ind column.
 */
package com.telratec.st_caplink.spi.parameter;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name="parameterCheckListOfTestSteps")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="parameterchecklistofteststeps")
@PrimaryKeyJoinColumn(name="parameter_id")
public class ParameterCheckListOfTestSteps extends DeviceTestParameter {
	@XmlElementWrapper(name="testStepReferences")
    @XmlElement(name="testStepReference")
	@OneToMany(mappedBy = "parameterchecklistofteststeps", orphanRemoval=true, cascade = CascadeType.ALL, fetch=FetchType.LAZY)
	@OrderColumn(name="ord_ind")
	private List<TestStepSelectedReference> testSteps = new ArrayList<TestStepSelectedReference>();
	
	public ParameterCheckListOfTestSteps() {
		super();
	}
	
	public ParameterCheckListOfTestSteps(String name) {
		setParameterName(name);
	}
	
	/**
	 * Copies only the name; the copy starts with an empty reference list until initTestSteps is
	 * called on it.
	 */
	public ParameterCheckListOfTestSteps(ParameterCheckListOfTestSteps makeCopyOf) {
		setParameterName(makeCopyOf.getParameterName());
	}

	/**
	 * Clears and rebuilds the list in plan order. A step listed before keeps its selection, and a
	 * new one starts selected. Each TextFieldStep must carry a text parameter named "Name".
	 * Without one, name is null and the add fails. Each reference gets its back reference, because
	 * parameter_id is not nullable.
	 */
	public void initTestSteps(TestPlan testPlan) {
		// The snapshot is taken before clearing because the earlier selections are looked up in it
		// after testSteps is emptied.
		List<TestStepSelectedReference> before = new ArrayList<TestStepSelectedReference>(testSteps);
		testSteps.clear();
		for (TestStep step : testPlan) {
			if(step instanceof TextFieldStep){
				TextFieldStep textFieldStep = (TextFieldStep)step;
				DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(textFieldStep.getTestParameters(), (parameter) -> { return "Name".equals(parameter.getParameterName()); }).orNull();
				// Matching is by step id alone; if the earlier list held the same id twice, the
				// first entry's flag wins.
				boolean selected = before.stream().filter(earlier -> earlier.getStep_id() == textFieldStep.getStep_id())
						.map(TestStepSelectedReference::isSelected).findFirst().orElse(true);
				// The reference's ord_ind field stays at 0 here; only the list position orders the
				// entries.
				TestStepSelectedReference reference = new TestStepSelectedReference(name.getTextValue(), textFieldStep.getStep_id(), selected);
				reference.setParameterchecklistofteststeps(this);
				testSteps.add(reference);
			
			}
		}
	}

	public List<TestStepSelectedReference> getTestSteps() {
		return testSteps;
	}

	/**
	 * Takes the caller's list as it is; a later initTestSteps clears and refills that same list.
	 */
	public void setTestSteps(List<TestStepSelectedReference> testSteps) {
		this.testSteps = testSteps;
	}

}
