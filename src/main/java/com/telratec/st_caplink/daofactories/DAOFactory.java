/*
 * Declares the abstract data access contract for users and their roles, test plans and their
 * steps, device test results and parameters, run IDs, keys identified by a MAC address string, and
 * closing the database connection; a concrete subclass supplies the storage. DAORealm gets the
 * instance through ST_Caplink.getTheDAOFactory() and calls findUserByName both when
 * authenticating, where it takes the stored username and password, and when authorizing, where it
 * takes the role names.
 */
package com.telratec.st_caplink.daofactories;

import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.utils.ResultTableValue;

import java.time.LocalDate;
import java.util.List;

/**
 * Abstract data access factory; DAORealm uses it to look up users.
 */
public abstract class DAOFactory {

    // Abstract methods for interaction with the data

    public abstract List<Integer> getRunIds() ;

    public abstract void createUser(Users neues_user);

    public abstract void createObject(Object obj);

    public abstract void deleteTestPlan(TestPlan testPlan);

    public abstract void updateTestPlan(TestPlan testPlan);

    public abstract void loadTestPlanSteps(TestPlan testPlan);

    public abstract void deleteTestStep(TestStep currentSelectedTestStep);

    public abstract void updateTestStep(TestStep testStep);

    public abstract void updateResult(FinalDeviceTestResults currentSelectedTestResult);

    public abstract void updateDeviceTestParameter(DeviceTestParameter param);

    /**
     * The returned user's username becomes the Shiro principal, its password is checked by
     * PasswordMatcher, and the names of its User_roles become the granted roles.
     */
    public abstract Users findUserByName(String username);

    public abstract void updateUserPassword(String username, String newPassword);

    public abstract List<Users> getUserList();

    public abstract List<TestPlan> getTestPlans();

    public abstract List<FinalDeviceTestResults> getTestResults();

    public abstract List<FinalDeviceTestResults> getTestLastResults();

    public abstract List<FinalDeviceTestResults> getTestResultsByDutID(String dutid);

    public abstract List<FinalDeviceTestResults> getTestResultsByDate(LocalDate localDate);

    public abstract void deleteUser(String username);

    public abstract void deleteTestResult(ResultTableValue currentSelectedTestResult);

    /**
     * Overloads deleteTestResult; which one runs is picked at compile time by the declared type of
     * the argument.
     */
    public abstract void deleteTestResult(FinalDeviceTestResults currentSelectedTestResult);

    public abstract User_roles updateRoleForUser(Users user, User_roles.Role role, boolean enabled);

    public abstract int generateRunID();

    public abstract boolean checkKeyIsInDBAndIsOwn(String macaddr);

    public abstract boolean writeKeyToDBIfNotAlreadyOwned(String macaddr);

    public abstract void closeDBConnection();

    public abstract boolean checkForTextFieldValueAlreadyInDB(String value);
}
