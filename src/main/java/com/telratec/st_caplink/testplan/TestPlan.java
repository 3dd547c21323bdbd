/*
 * A test plan that is both a persisted entity and a LinkedList of its steps. The list is the
 * working order, and the steps set is what JPA and JAXB map. add and remove update both
 * collections and immediately create or delete the step through the DAO factory. refresh reloads
 * the steps through the DAO and rebuilds the list from the set, leaving out deleted steps and
 * sorting by ord_ind. refreshIndexes renumbers the list 0..n-1 after a reorder, saves each step
 * and rebuilds the set to match the list.
 */
package com.telratec.st_caplink.testplan;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.spi.parameter.BooleanToStringConverter;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@XmlRootElement(name = "testPlan")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "testplan")
public class TestPlan extends LinkedList<TestStep> {
	
	/**
	 * The mapped side of the steps; it has to be kept in step with the list contents by hand.
	 */
	@XmlElementWrapper(name = "testSteps")
	@XmlElement(name = "testStep")
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "testplan", fetch = FetchType.LAZY)
	@OrderColumn(name = "ord_ind")
	private Set<TestStep> steps;

	public Set<TestStep> getStepsInternal() {
		return steps;
	}
	
	public void setStepsInternal(final Set<TestStep> steps) {
		this.steps = steps;
	}

	@XmlElement
	@Column(name = "testplanname")
	private String testplanname;

	@XmlTransient
	@Id
	@GeneratedValue
	@NotNull
	private int plan_id;
	
	@XmlTransient
	private int ord_ind;
	
	@XmlElement
	private String selectID;
	
	/**
	 * Neither written to XML nor stored, so it lives only for the current object.
	 */
	@XmlTransient
	@Transient
	private int runID;
	
	/**
	 * Persisted through BooleanToStringConverter rather than as a native boolean column;
	 * refresh-style filtering of steps uses their own flag, not this one.
	 */
	@XmlElement
	@Convert(converter = BooleanToStringConverter.class)
	private boolean deleted;
	
	public TestPlan() {
		super();
		// Initialised here so add and refresh work before any load has filled the set.
		steps = new LinkedHashSet<TestStep>();
	}
	
	public TestPlan(String name) {
		super();
		this.setTestplanname(name);
		steps = new LinkedHashSet<TestStep>();
	}
	
	@Override
	public String toString() {
		// Returns null when no name was set.
		return getTestplanname();
	}
	
	@Override
	public boolean add(TestStep e) {
		e.setTestplan(this);
		// The new index is the set size before insertion; for example, with two steps already in
		// the set, the third gets 2.
		e.setOrd_ind(steps.size());
		steps.add(e);
		// The step is persisted before it is appended to the list.
		ST_Caplink.getTheDAOFactory().createObject(e);
		
		return super.add(e);
	}
	
	@Override
	public boolean remove(Object o) {
		steps.remove(o);
		// A non-TestStep argument makes this cast throw ClassCastException after the set removal.
		ST_Caplink.getTheDAOFactory().deleteTestStep((TestStep) o);
		
		return super.remove(o);
	}
	
	public void refresh() {
		ST_Caplink.getTheDAOFactory().loadTestPlanSteps(this);
		
		// The list is rebuilt only from steps, so whatever the DAO call leaves in that set becomes
		// the list.
		this.clear();
		
		for (TestStep st : this.steps) {
			// Skips steps flagged deleted and any step the list already holds by equals.
			if (!this.contains(st) && !st.isDeleted()) {
				super.add(st);
			}
		}
		
		// A stable sort by ord_ind; for example, indexes 3, 0, 1 give the order 0, 1, 3, and the
		// gap stays until refreshIndexes.
		Collections.sort(this, Comparator.comparing(TestStep::getOrd_ind));
	}
	
	public void refreshIndexes() {
		for (int i = 0; i < this.size(); i++) {
			this.get(i).setOrd_ind(i);
			
			// Each renumbered step is saved at once through the DAO.
			ST_Caplink.getTheDAOFactory().updateTestStep(this.get(i));
		}
		
		// Clearing first means steps dropped by refresh, such as deleted ones, no longer remain in
		// the set.
		steps.clear();
		steps.addAll(this);
	}

	/**
	 * A plan is equal only to itself, whatever steps it holds.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int hashCode() {
		// Matches the identity equals and stays fixed when steps change, unlike the list's
		// content-based hash.
		return System.identityHashCode(this);
	}

	public String getTestplanname() {
		return testplanname;
	}

	public void setTestplanname(String testplanname) {
		this.testplanname = testplanname;
	}
	
	public int getOrd_ind() {
		return ord_ind;
	}
	
	public void setOrd_ind(int ord_ind) {
		this.ord_ind = ord_ind;
	}

	public int getPlan_id() {
		return plan_id;
	}
	
	public int getRunID() {
		return runID;
	}
	
	public void setRunID(int runID) {
		this.runID = runID;
	}

	public void setPlan_id(int plan_id) {
		this.plan_id = plan_id;
	}

	public String getSelectID() {
		return selectID;
	}

	public void setSelectID(String selectID) {
		this.selectID = selectID;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean is_deleted) {
		this.deleted = is_deleted;
	}
}
