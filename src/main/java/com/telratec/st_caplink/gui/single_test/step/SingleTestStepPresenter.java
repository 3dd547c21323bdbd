/*
 * Abstract base for presenters that show one test step: it holds the step being shown and a flag,
 * false until set, marking whether the step belongs to a plan, and leaves starting a measurement
 * to subclasses.
 */
package com.telratec.st_caplink.gui.single_test.step;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

public abstract class SingleTestStepPresenter implements Presenter {
	private TestStep testStep;
	private boolean partOfPlan = false;

	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	public abstract void triggerMeasurement();

	public boolean isPartOfPlan() {
		return partOfPlan;
	}

	public void setPartOfPlan(boolean partOfPlan) {
		this.partOfPlan = partOfPlan;
	}
	
	public TestStep getTestStep() {
		return testStep;
	}
}
