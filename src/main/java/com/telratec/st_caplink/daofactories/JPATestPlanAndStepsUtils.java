/*
 * Reads and changes test plans, test steps, device test parameters and final device test results
 * through JPA. Each method either creates its own EntityManager from a factory or receives one
 * from the caller, and in both cases closes it in its finally block, so a manager passed in cannot
 * be reused after the call. Writes run as find, begin, copy fields, commit, with a rollback if a
 * transaction is still active on failure. Errors are logged and swallowed, and readers then return
 * an empty list or false. Plans and steps are only marked deleted, while results are removed from
 * the database.
 */
package com.telratec.st_caplink.daofactories;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.ParameterCheckListOfTestSteps;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplate;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplateVariable;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.utils.ResultTableValue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the shared logger, so one instance can serve any caller.
 */
public class JPATestPlanAndStepsUtils {

	private static final Logger logger = LoggerFactory.getLogger(JPATestPlanAndStepsUtils.class);

	/**
	 * Selects every TestPlan row with no filter, so plans marked deleted are returned too. The
	 * entities are detached once the manager closes, and loadTestPlanSteps fills in their steps
	 * later if they were not loaded here.
	 */
	public List<TestPlan> getTestPlans(EntityManagerFactory emf) {
		EntityManager em = null;
		try {
			em = emf.createEntityManager();
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<TestPlan> cq = cb.createQuery(TestPlan.class);
			Root<TestPlan> rootEntry = cq.from(TestPlan.class);
			CriteriaQuery<TestPlan> all = cq.select(rootEntry);
			
			TypedQuery<TestPlan> allQuery = em.createQuery(all);
			return allQuery.getResultList();
		}
		catch (Exception e) {
			logger.error("Error getting test plans", e);
			return new ArrayList<>();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}
	
	/**
	 * Marks the plan deleted instead of removing it: ord_ind becomes -1 and selectID is emptied.
	 * The new name is built from the passed-in plan's name, not the stored one, so "Line A"
	 * becomes "[-]Line A". When no row has that id, the early return still runs the finally block
	 * and closes the manager.
	 */
	public void deleteTestPlan(EntityManager em, TestPlan tst) {
		try {
			TestPlan objToDelete = em.find(TestPlan.class, tst.getPlan_id());
			if(objToDelete == null) {
				return;
			}
			// The find above runs outside the transaction; only the field changes need it.
			em.getTransaction().begin();
			objToDelete.setOrd_ind(-1);
			objToDelete.setTestplanname("[-]" + tst.getTestplanname());
			objToDelete.setDeleted(true);
			objToDelete.setSelectID("");
			em.getTransaction().commit();
		}
		catch (Exception e) {
			logger.error("Error deleting test plan", e);
			// The guard matters because the failure can come before begin, for example from find,
			// when no transaction is active.
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Marks the step deleted and sets ord_ind to -1, like deleteTestPlan, but leaves its name
	 * unchanged.
	 */
	public void deleteTestStep(EntityManager em, TestStep step) {
		try {
			TestStep objToDelete = em.find(TestStep.class, step.getStep_id());
			if(objToDelete == null) {
				return;
			}
			em.getTransaction().begin();
			objToDelete.setOrd_ind(-1);
			objToDelete.setDeleted(true);
			em.getTransaction().commit();
		}
		catch (Exception e) {
			logger.error("Error deleting test step", e);
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Copies only ord_ind and, for an EnterDUTId step, the input bounds; every other field of the
	 * passed step is ignored. If no row has that id, objToUpdate is null, and the
	 * NullPointerException after begin is caught and rolled back. The cast of step assumes it has
	 * the same subtype as the stored row; otherwise the ClassCastException is caught and rolled
	 * back.
	 */
	public void updateTestStep(EntityManager em, TestStep step) {
		try {
			TestStep objToUpdate = em.find(TestStep.class, step.getStep_id());
			em.getTransaction().begin();
			objToUpdate.setOrd_ind(step.getOrd_ind());
			// A DUT ID step also keeps its barcode bounds in its own columns.
			if (objToUpdate instanceof EnterDUTId) {
				((EnterDUTId) objToUpdate).setInputBeginning(((EnterDUTId) step).getInputBeginning());
				((EnterDUTId) objToUpdate).setInputEnding(((EnterDUTId) step).getInputEnding());
			}
			em.getTransaction().commit();
		}
		catch (Exception e) {
			logger.error("Error updating test step", e);
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Copies the DUT id, result, the three measured values, evaluation mode and otherResult onto
	 * the stored row; its timestamp and test step stay as they are. A missing id fails after begin
	 * and is rolled back.
	 */
	public void updateResult(EntityManager em, FinalDeviceTestResults result) {
		try {
			FinalDeviceTestResults objToUpdate = em.find(FinalDeviceTestResults.class, result.getResult_id());
			em.getTransaction().begin();
			objToUpdate.setDutID(result.getDutID());
			objToUpdate.setResult(result.getResult());
			objToUpdate.setMeasuredMaxVal(result.getMeasuredMaxVal());
			objToUpdate.setMeasuredMinVal(result.getMeasuredMinVal());
			objToUpdate.setMeasuredLastVal(result.getMeasuredLastVal());
			objToUpdate.setEvaluationMode(result.getEvaluationMode());
			objToUpdate.setOtherResult(result.getOtherResult());
			em.getTransaction().commit();
		}
		catch (Exception e) {
			logger.error("Error updating result", e);
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}

	}

	/**
	 * Removes the result row for real, reading only result_id from the table value. If find
	 * returns null, remove throws, and the error is logged and rolled back.
	 */
	public void deleteTestResult(EntityManager em, ResultTableValue resultTableValue) {
		try {
			em.getTransaction().begin();
			FinalDeviceTestResults tempResult = em.find(FinalDeviceTestResults.class, resultTableValue.getResult_id());
			em.remove(tempResult);
			// The flush sends the DELETE before clear detaches every managed entity, so nothing
			// pending is lost when the context is emptied.
			em.flush();
			em.clear();
			em.getTransaction().commit();
		}
		catch (Exception e) {
			logger.error("Error deleting test result", e);
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}
	
	/**
	 * Does the same as the overload above; only result_id is read from the passed entity.
	 */
	public void deleteTestResult(EntityManager em, FinalDeviceTestResults resultTableValue) {
		try {
			em.getTransaction().begin();
			FinalDeviceTestResults tempResult = em.find(FinalDeviceTestResults.class, resultTableValue.getResult_id());
			em.remove(tempResult);
			em.flush();
			em.clear();
			em.getTransaction().commit();
		}
		catch (Exception e) {
			logger.error("Error deleting test result", e);
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}
	
	/**
	 * Loads the steps of a detached plan through a fresh manager and swaps every loaded Hibernate
	 * collection for a plain copy, so the graph can be read after the manager closes. A null plan
	 * or id 0 returns at once, and so does a plan whose steps collection is already initialized.
	 * Each step's parameters are loaded, and for list, checklist and label template parameters so
	 * are their inner collections.
	 */
	public void loadTestPlanSteps(EntityManagerFactory emf, TestPlan testPlan) {
		if (testPlan == null || testPlan.getPlan_id() == 0) {
			return;
		}
		
		if (Hibernate.isInitialized(testPlan.getStepsInternal())) {
			return;
		}

		EntityManager em = null;
		try {
			em = emf.createEntityManager();
			TestPlan attached = em.find(TestPlan.class, testPlan.getPlan_id());
			if (attached != null) {
				Hibernate.initialize(attached.getStepsInternal());
				// The LinkedHashSet keeps the loaded iteration order and drops any repeated step.
				Set<TestStep> detachedSteps = new LinkedHashSet<>(attached.getStepsInternal());
				
				for (final TestStep step : detachedSteps) {
					Hibernate.initialize(step.getTestParameters());
					List<DeviceTestParameter> detachedParams = new ArrayList<>(step.getTestParameters());
					
					for (final DeviceTestParameter param : detachedParams) {
						if (param instanceof DeviceTestParameterList listParam) {
							Hibernate.initialize(listParam.getChooseableValsInternal());
							// The copy holds the same elements but is no longer bound to the
							// session that closes below.
							listParam.setChooseableValsInternal(new ArrayList<>(listParam.getChooseableValsInternal()));
						} else if (param instanceof ParameterCheckListOfTestSteps checkListParam) {
							Hibernate.initialize(checkListParam.getTestSteps());
							checkListParam.setTestSteps(new ArrayList<>(checkListParam.getTestSteps()));
						} else if (param instanceof ParameterLabelTemplate labelParam) {
							Hibernate.initialize(labelParam.getTemplateVariablesInternal());
							labelParam.setTemplateVariablesInternal(new ArrayList<>(labelParam.getTemplateVariablesInternal()));
						}
					}
					// The parameter list is replaced only after the loop, because the loop
					// iterates over the copy.
					step.setTestParameters(detachedParams);
				}
				// The caller's plan receives steps loaded through this manager; the attached plan
				// object is dropped when the manager closes.
				testPlan.setStepsInternal(detachedSteps);
			}
		} catch (Exception e) {
			// On failure the caller's plan keeps its earlier, uninitialized collection.
			logger.error("Error loading test plan steps", e);
		} finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Counts results whose otherResult equals the given text exactly and returns true for a count
	 * of one or more. A failed query also returns false, so an error looks like "not present".
	 */
	public boolean checkForTextFieldValueAlreadyInDB(EntityManager em, String textStepValue) {
		try {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<Long> query = cb.createQuery(Long.class);
			Root<FinalDeviceTestResults> root = query.from(FinalDeviceTestResults.class);
			query.select(cb.count(root));

			query.where(cb.equal(root.get("otherResult"), textStepValue));
			Long count = em.createQuery(query).getSingleResult();
			return count > 0;
		}
		catch (Exception e) {
			logger.error("Error checking for text field value", e);
			return false;
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Loads every result with its step and plan fetched in the same query, with no limit or order,
	 * then preloads the parameters of those steps.
	 */
	public List<FinalDeviceTestResults> getTestResultsSave(EntityManager em) {
		try {
			List<FinalDeviceTestResults> results = em.createQuery(
					"SELECT f FROM FinalDeviceTestResults f " +
					"JOIN FETCH f.testStep ts " +
					"JOIN FETCH ts.testplan", 
					FinalDeviceTestResults.class).getResultList();
			
			if (!results.isEmpty()) {
				// Within one persistence context each step row maps to one instance, so distinct
				// collapses the repeats: for example, 500 results from 3 steps give a list of 3.
				List<TestStep> steps = results.stream()
									   .map(FinalDeviceTestResults::getTestStep)
									   .distinct()
									   .collect(Collectors.toList());
				// This guard holds whenever results is non-empty, because the join fetch gives
				// every result a step.
				if (!steps.isEmpty()) {
					// Loads the parameters of these steps into the open persistence context
					em.createQuery(
						"SELECT ts FROM TestStep ts " +
						"LEFT JOIN FETCH ts.testParameters " +
						"WHERE ts IN :steps", 
						TestStep.class).setParameter("steps", steps).getResultList();
				}
			}
			return results;
		}
		catch (Exception e) {
			logger.error("Error getting test results", e);
			return new ArrayList<>();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Returns at most the 20000 newest results by result_id, with the same step, plan and
	 * parameter preloading as getTestResultsSave.
	 */
	public List<FinalDeviceTestResults> getLastTestResultsSave(EntityManager em) {
		try {
			List<FinalDeviceTestResults> results = em.createQuery(
					"SELECT f FROM FinalDeviceTestResults f " +
					"JOIN FETCH f.testStep ts " +
					"JOIN FETCH ts.testplan " +
					"ORDER BY f.result_id DESC", 
					FinalDeviceTestResults.class)
					.setMaxResults(20000)
					.getResultList();
			
			if (!results.isEmpty()) {
				List<TestStep> steps = results.stream()
									   .map(FinalDeviceTestResults::getTestStep)
									   .distinct()
									   .collect(Collectors.toList());
				if (!steps.isEmpty()) {
					// Loads the parameters of these steps into the open persistence context
					em.createQuery(
						"SELECT ts FROM TestStep ts " +
						"LEFT JOIN FETCH ts.testParameters " +
						"WHERE ts IN :steps", 
						TestStep.class).setParameter("steps", steps).getResultList();
				}
			}
			return results;
		}
		catch (Exception e) {
			logger.error("Error getting last test results", e);
			return new ArrayList<>();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Matches dutID as a substring, so "123" also matches "AB1234". A % or _ inside dutID is not
	 * escaped and acts as a wildcard, and a null dutID becomes the pattern "%null%". Returns at
	 * most 20000 results, newest first.
	 */
	public List<FinalDeviceTestResults> getTestResultsByDutIDSave(EntityManager em, String dutID) {
		try {
			List<FinalDeviceTestResults> results = em.createQuery(
					"SELECT f FROM FinalDeviceTestResults f " +
					"JOIN FETCH f.testStep ts " +
					"JOIN FETCH ts.testplan " +
					"WHERE f.dutID LIKE :dutID " +
					"ORDER BY f.result_id DESC", 
					FinalDeviceTestResults.class)
					.setParameter("dutID", "%" + dutID + "%")
					.setMaxResults(20000)
					.getResultList();
			
			if (!results.isEmpty()) {
				List<TestStep> steps = results.stream()
									   .map(FinalDeviceTestResults::getTestStep)
									   .distinct()
									   .collect(Collectors.toList());
				if (!steps.isEmpty()) {
					// Loads the parameters of these steps into the open persistence context
					em.createQuery(
						"SELECT ts FROM TestStep ts " +
						"LEFT JOIN FETCH ts.testParameters " +
						"WHERE ts IN :steps", 
						TestStep.class).setParameter("steps", steps).getResultList();
				}
			}
			return results;
		}
		catch (Exception e) {
			logger.error("Error getting test results by DUT ID", e);
			return new ArrayList<>();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	public List<FinalDeviceTestResults> getTestResultsByDateSave(EntityManager em, LocalDate date) {
		try {
			// The window is half-open: for a day D it runs from D 00:00 inclusive up to D+1 00:00
			// exclusive, so a result stamped exactly at midnight counts on the new day. Both
			// bounds come from the JVM's default time zone.
			Timestamp startOfDay = Timestamp.valueOf(date.atStartOfDay());
			Timestamp endOfDay = Timestamp.valueOf(date.plusDays(1).atStartOfDay());
			
			List<FinalDeviceTestResults> results = em.createQuery(
					"SELECT f FROM FinalDeviceTestResults f " +
					"JOIN FETCH f.testStep ts " +
					"JOIN FETCH ts.testplan " +
					"WHERE f.timestamp >= :startOfDay AND f.timestamp < :endOfDay " +
					"ORDER BY f.result_id DESC", 
					FinalDeviceTestResults.class)
					.setParameter("startOfDay", startOfDay)
					.setParameter("endOfDay", endOfDay)
					.setMaxResults(20000)
					.getResultList();
			
			if (!results.isEmpty()) {
				List<TestStep> steps = results.stream()
									   .map(FinalDeviceTestResults::getTestStep)
									   .distinct()
									   .collect(Collectors.toList());
				if (!steps.isEmpty()) {
					// Loads the parameters of these steps into the open persistence context
					em.createQuery(
						"SELECT ts FROM TestStep ts " +
						"LEFT JOIN FETCH ts.testParameters " +
						"WHERE ts IN :steps", 
						TestStep.class).setParameter("steps", steps).getResultList();
				}
			}
			return results;
		}
		catch (Exception e) {
			logger.error("Error getting test results by date", e);
			return new ArrayList<>();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Loads every result with a plain criteria query. Unlike the Save variants, it does no join
	 * fetch and no parameter preload before the manager closes.
	 */
	public List<FinalDeviceTestResults> getTestResults(EntityManagerFactory emf) {
		EntityManager em = null;
		try {
			em = emf.createEntityManager();
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<FinalDeviceTestResults> cq = cb.createQuery(FinalDeviceTestResults.class);
			Root<FinalDeviceTestResults> rootEntry = cq.from(FinalDeviceTestResults.class);
			CriteriaQuery<FinalDeviceTestResults> all = cq.select(rootEntry);
			
			TypedQuery<FinalDeviceTestResults> allQuery = em.createQuery(all);
			return allQuery.getResultList();
		}
		catch (Exception e) {
			logger.error("Error getting test results", e);
			return new ArrayList<>();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Returns at most the 10000 newest results by result_id, again without fetching their steps.
	 */
	public List<FinalDeviceTestResults> getTestLastResults(EntityManagerFactory emf) {
		EntityManager em = null;
		try {
			em = emf.createEntityManager();
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<FinalDeviceTestResults> cq = cb.createQuery(FinalDeviceTestResults.class);
			Root<FinalDeviceTestResults> rootEntry = cq.from(FinalDeviceTestResults.class);
			// orderBy and select change the same query object, so their order here does not
			// matter.
			cq.orderBy(new Order[]{cb.desc(rootEntry.get("result_id"))});
			CriteriaQuery<FinalDeviceTestResults> all = cq.select(rootEntry);
			
			TypedQuery<FinalDeviceTestResults> allQuery = em.createQuery(all);
			allQuery.setMaxResults(10000);
			return allQuery.getResultList();
		}
		catch (Exception e) {
			logger.error("Error getting last test results", e);
			return new ArrayList<>();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Begins the transaction first, then copies fields by the runtime type of par; only the first
	 * matching branch runs. A type that matches no branch commits an empty transaction. A missing
	 * id gives a null objToUpdate, and the exception is rolled back.
	 */
	public void updateDeviceTestParameter(EntityManager em, DeviceTestParameter par) {
		try {
			em.getTransaction().begin();
			if (par instanceof DeviceTestParameterText) {
				DeviceTestParameterText objToUpdate = em.find(DeviceTestParameterText.class, par.getParameter_id());
				objToUpdate.setTextValue(((DeviceTestParameterText) par).getTextValue());
			}
			else if (par instanceof DeviceTestParameterNumeric) {
				DeviceTestParameterNumeric objToUpdate = em.find(DeviceTestParameterNumeric.class, par.getParameter_id());
				// The stored set value and primary limits are taken from the getters ending in
				// Base, while the units and second limits use the plain getters.
				objToUpdate.setSetVal(((DeviceTestParameterNumeric) par).getSetValBase());
				objToUpdate.setSetUnit(((DeviceTestParameterNumeric) par).getSetUnit());
				objToUpdate.setParameterUnit(((DeviceTestParameterNumeric) par).getParameterUnit());
				objToUpdate.setSecondUnit(((DeviceTestParameterNumeric) par).getSecondUnit());
				objToUpdate.setParamterLowerLimit(((DeviceTestParameterNumeric) par).getParamterLowerLimitBase());
				objToUpdate.setParamterUpperLimit(((DeviceTestParameterNumeric) par).getParamterUpperLimitBase());
				objToUpdate.setSecondParameterLowerLimit(((DeviceTestParameterNumeric) par).getSecondParameterLowerLimit());
				objToUpdate.setSecondParameterUpperLimit(((DeviceTestParameterNumeric) par).getSecondParameterUpperLimit());
			}
			else if (par instanceof DeviceTestParameterList) {
				DeviceTestParameterList objToUpdate = em.find(DeviceTestParameterList.class, par.getParameter_id());
				objToUpdate.setChosenVal(((DeviceTestParameterList) par).getChosenVal());
			}
			else if (par instanceof DeviceTestParameterBool) {
				DeviceTestParameterBool objToUpdate = em.find(DeviceTestParameterBool.class, par.getParameter_id());
				objToUpdate.setVal(((DeviceTestParameterBool) par).isVal());
			}
			else if (par instanceof DeviceTestParameterChannelSelect) {
				DeviceTestParameterChannelSelect objToUpdate = em.find(DeviceTestParameterChannelSelect.class, par.getParameter_id());
				// The value read through getChannelStrHighLow is stored as the channel string.
				objToUpdate.setChannelStr(((DeviceTestParameterChannelSelect) par).getChannelStrHighLow());
			}
			else if (par instanceof ParameterCheckListOfTestSteps) {
				ParameterCheckListOfTestSteps objToUpdate = em.find(ParameterCheckListOfTestSteps.class, par.getParameter_id());
				// Replaces the stored list of steps with the caller's list as a whole.
				objToUpdate.setTestSteps(((ParameterCheckListOfTestSteps) par).getTestSteps());
			}
			else if (par instanceof ParameterLabelTemplate) {
				ParameterLabelTemplate objToUpdate = em.find(ParameterLabelTemplate.class, par.getParameter_id());
				objToUpdate.setTemplate(((ParameterLabelTemplate) par).getTemplate());
				// Copies each variable's selected flag from the caller's variable at the same
				// position. The caller's list must be at least as long, or the index error rolls
				// everything back. indexOf returns the first equal element, so two equal variables
				// would both take the first one's flag.
				for (ParameterLabelTemplateVariable var : objToUpdate.getTemplateVariables()) {
					int index = objToUpdate.getTemplateVariables().indexOf(var);
					var.setSelected(((ParameterLabelTemplate) par).getTemplateVariables().get(index).isSelected());
				}
			}
			em.getTransaction().commit();
		}
		catch (Exception e) {
			logger.error("Error updating device test parameter", e);
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Copies ord_ind, name and selectID onto the stored plan, leaving its steps and deleted flag
	 * as they are. A missing id fails after begin and is rolled back.
	 */
	public void updateTestPlan(EntityManager em, TestPlan tst) {
		try {
			TestPlan objToUpdate = em.find(TestPlan.class, tst.getPlan_id());
			em.getTransaction().begin();
			objToUpdate.setOrd_ind(tst.getOrd_ind());
			objToUpdate.setTestplanname(tst.getTestplanname());
			objToUpdate.setSelectID(tst.getSelectID());
			em.getTransaction().commit();
		}
		catch (Exception e) {
			logger.error("Error updating test plan", e);
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
		finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}

}
