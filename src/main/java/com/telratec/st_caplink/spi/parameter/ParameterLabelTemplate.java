/*
 * Holds a test parameter made of a label template text and a list of named variables, one per
 * name-bearing step of a test plan. initTestSteps appends a variable for each TextFieldStep,
 * GeneratedTextFieldStep or EnterDUTId step whose "Name" text is not yet in the list. Repeated
 * calls therefore add only new names and never remove or reorder existing ones.
 * getTemplateVariables fills an empty list from the plan reached through
 * getTestStep().getTestplan(), while the Internal accessors skip that fill. Variables point back
 * to this template and are cascaded and orphan-removed with it.
 */
package com.telratec.st_caplink.spi.parameter;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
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

@XmlRootElement(name="parameterLabelTemplate")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="parameterlabeltemplate")
@PrimaryKeyJoinColumn(name="parameter_id")
public class ParameterLabelTemplate extends DeviceTestParameter {

	@XmlElement
	private String template;
	
	@XmlElementWrapper(name="templateVariables")
    @XmlElement(name="templateVariable")
	@OneToMany(mappedBy = "parameterlabeltemplate", orphanRemoval = true, cascade = CascadeType.ALL, fetch=FetchType.LAZY)
	@OrderColumn(name="ord_ind")
	private List<ParameterLabelTemplateVariable> templateVariables = new ArrayList<ParameterLabelTemplateVariable>();
	
	/**
	 * Returns the list as it is, without the lazy fill that getTemplateVariables performs.
	 */
	public List<ParameterLabelTemplateVariable> getTemplateVariablesInternal() {
		return templateVariables;
	}
	
	public void setTemplateVariablesInternal(List<ParameterLabelTemplateVariable> templateVariables) {
		this.templateVariables = templateVariables;
	}
	
	public ParameterLabelTemplate() {
		super();
	}
	
	/**
	 * The new parameter starts with a sample label text and no variables; they appear once
	 * initTestSteps or getTemplateVariables fills them.
	 */
	public ParameterLabelTemplate(String name) {
		this.template = "^XA\n"
				+ "^FX //Any supported page description language can be used\n"
				+ "^FX //this an example label template\n"
				+ "^CF0,30 ^FX\n"
				+ "^FO40,18\n"
				+ "^BXN,7,200^FD[YearMonthDay][DayCounter]^FS\n"
				+ "^FO60,60\n"
				+ "^XZ";
		setParameterName(name);
	}
	
	/**
	 * Copies the template text and name only; the copy's first getTemplateVariables call rebuilds
	 * its variables from its own step's plan.
	 */
	public ParameterLabelTemplate(ParameterLabelTemplate makeCopyOf) {
		this.template = makeCopyOf.getTemplate();
		setParameterName(makeCopyOf.getParameterName());
	}
	
	/**
	 * Each matching step needs a text parameter named "Name"; without one, name is null and
	 * getTextValue throws.
	 */
	public void initTestSteps(TestPlan testPlan) {
		for (TestStep step : testPlan) {
			if(step instanceof TextFieldStep){
				TextFieldStep textFieldStep = (TextFieldStep)step;
				DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(textFieldStep.getTestParameters(), (parameter) -> { return "Name".equals(parameter.getParameterName()); }).orNull();
				boolean varIsDefined = false;
				// The scan compares names only, so two steps with the same name share one
				// variable; for example, "Serial" on step 3 and again on step 9 yields one
				// variable with step_id 3.
				for(ParameterLabelTemplateVariable var : templateVariables) {
					if(var.getName().equals(name.getTextValue())) {
						varIsDefined = true;
					}
				}
				if(!varIsDefined) {
					final ParameterLabelTemplateVariable parameterLabelTemplateVariable = new ParameterLabelTemplateVariable(name.getTextValue(), textFieldStep.getStep_id(), true);
					parameterLabelTemplateVariable.setParameterLabelTemplate(this);
					// size()+1 makes positions count from 1: an empty list gives the first
					// variable 1 and the next one 2.
					parameterLabelTemplateVariable.setOrd_ind(templateVariables.size()+1);
					templateVariables.add(parameterLabelTemplateVariable);
					}
			
			} else if(step instanceof GeneratedTextFieldStep){
				GeneratedTextFieldStep generatedTextFieldStep = (GeneratedTextFieldStep)step;
				DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(generatedTextFieldStep.getTestParameters(), (parameter) -> { return "Name".equals(parameter.getParameterName()); }).orNull();
				boolean varIsDefined = false;
				for(ParameterLabelTemplateVariable var : templateVariables) {
					if(var.getName().equals(name.getTextValue())) {
						varIsDefined = true;
					}
				}
				if(!varIsDefined) {
					final ParameterLabelTemplateVariable parameterLabelTemplateVariable = new ParameterLabelTemplateVariable(name.getTextValue(), generatedTextFieldStep.getStep_id(), true);
					parameterLabelTemplateVariable.setParameterLabelTemplate(this);
					parameterLabelTemplateVariable.setOrd_ind(templateVariables.size()+1);
					templateVariables.add(parameterLabelTemplateVariable);
					}
			} else if(step instanceof EnterDUTId){
				EnterDUTId enterDUTIdStep = (EnterDUTId)step;
				DeviceTestParameterText name = (DeviceTestParameterText) Iterables.tryFind(enterDUTIdStep.getTestParameters(), (parameter) -> { return "Name".equals(parameter.getParameterName()); }).orNull();
				boolean varIsDefined = false;
				for(ParameterLabelTemplateVariable var : templateVariables) {
					if(var.getName().equals(name.getTextValue())) {
						varIsDefined = true;
					}
				}
				if(!varIsDefined) {
					final ParameterLabelTemplateVariable parameterLabelTemplateVariable = new ParameterLabelTemplateVariable(name.getTextValue(), enterDUTIdStep.getStep_id(), true);
					parameterLabelTemplateVariable.setParameterLabelTemplate(this);
					parameterLabelTemplateVariable.setOrd_ind(templateVariables.size()+1);
					templateVariables.add(parameterLabelTemplateVariable);
					}
			}
		}
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public List<ParameterLabelTemplateVariable> getTemplateVariables() {
		// An empty list counts as not yet filled, so for a plan with no name-bearing steps the
		// plan is scanned again on every call; getTestStep() and its plan must not be null here.
		if(templateVariables.isEmpty()) {
			initTestSteps(getTestStep().getTestplan());
		}
		return templateVariables;
	}

	/**
	 * Writes the same field as setTemplateVariablesInternal, with no fill or check.
	 */
	public void setTemplateVariables(List<ParameterLabelTemplateVariable> templateVariables) {
		this.templateVariables = templateVariables;
	}

}
