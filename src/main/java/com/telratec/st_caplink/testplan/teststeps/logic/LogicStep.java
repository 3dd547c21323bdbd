/*
 * Base for the logic steps of a test plan. It holds the application event bus and a cancel flag
 * that the subclasses' worker threads poll. stopTest sets the flag and posts an
 * EventTestPlanRunning with all three arguments false.
 */
package com.telratec.st_caplink.testplan.teststeps.logic;

import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.events.EventTestPlanRunning;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.Transient;

@XmlAccessorType(XmlAccessType.FIELD)
@SuppressWarnings("serial")
@XmlSeeAlso({ConditionalGoToStep.class, EnterDUTId.class, ExportToPDFStep.class, ExportToTableFileStep.class, GeneratedTextFieldStep.class, InstructionStep.class, PauseStep.class, RepeatTestPlan.class, TextFieldStep.class})
public abstract class LogicStep extends TestStep {

	@XmlTransient
	@Transient
	private final EventBus eventBus;

	// Package-private so subclasses can read and reset it; AtomicBoolean makes the write from
	// stopTest visible to their worker threads.
	@XmlTransient
	@Transient
	AtomicBoolean isCanceled = new AtomicBoolean(false);

	public LogicStep() {
		super();
		this.eventBus = ST_Caplink.getEventBus();
	}

	@Override
	public void stopTest() {
		isCanceled.set(true);
		this.eventBus.post(new EventTestPlanRunning(false, false, false));
	}
}
