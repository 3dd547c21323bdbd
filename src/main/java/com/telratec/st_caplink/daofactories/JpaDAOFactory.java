/*
 * Sets up and serves a JPA persistence layer for users, licence keys, test plans, steps,
 * parameters and results. The constructor first reads the JDBC settings from the map. For embedded
 * Derby it creates the database with all its tables when none exists. It then builds the
 * EntityManagerFactory and probes entities, either to create the base schema or to add tables and
 * columns that an existing database lacks. Both creation paths take their DDL from one list of
 * CREATE TABLE strings, adjusted per database for column types and quoting. After construction,
 * each DAO method passes the shared factory, or a fresh EntityManager from it, to a helper object,
 * and closeDBConnection asks Derby to shut the database down and then closes the factory.
 */
package com.telratec.st_caplink.daofactories;

import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.ParameterCheckListOfTestSteps;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplate;
import com.telratec.st_caplink.spi.parameter.ParameterLabelTemplateVariable;
import com.telratec.st_caplink.spi.parameter.TestStepSelectedReference;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFilePath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterOpenFolderPath;
import com.telratec.st_caplink.spi.parameter.pathparameter.DeviceTestParameterSaveFilePath;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTestSorter;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.ImpedanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceWithDCModeTest;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutput;
import com.telratec.st_caplink.testplan.teststeps.device.SetDigitalOutputResult;
import com.telratec.st_caplink.testplan.teststeps.device.SetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.TurnRatioTest;
import com.telratec.st_caplink.testplan.teststeps.device.VoltageCurveTest;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForDeviceEventStep;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForStartSignal;
import com.telratec.st_caplink.testplan.teststeps.logic.ConditionalGoToStep;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToPDFStep;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;
import com.telratec.st_caplink.utils.ResultTableValue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JPA-backed DAOFactory. The constructor must finish building emf before any DAO method is called,
 * because every one of them starts from getEmf().
 */
public class JpaDAOFactory extends DAOFactory {

    private static final Logger logger = LoggerFactory.getLogger(JpaDAOFactory.class);
    private static final String DATABASE_URL = "ST_Caplink_DB";
    /**
     * One row per user name, since username is the primary key. The password and its salt are
     * stored next to it as plain strings.
     */
    private static final String CREATE_USERS_TABLE = "CREATE TABLE users (username VARCHAR(255) NOT NULL, "
            + "password VARCHAR(255) NOT NULL, password_salt VARCHAR(255) NOT NULL, PRIMARY KEY (username))";
    /**
     * Known installations are keyed by activationKey, so a key can be stored with only one hwID.
     */
    private static final String CREATE_INSTANCES_TABLE = "CREATE TABLE knowninstances (activationKey VARCHAR(255) NOT NULL, "
            + "hwID VARCHAR(255) NOT NULL, PRIMARY KEY (activationKey))";
    /**
     * Role rows are keyed by a numeric role_id, so one username may appear in several rows, one
     * per role.
     */
    private static final String CREATE_USERROLES_TABLE = "CREATE TABLE user_roles (role_id BIGINT NOT NULL, username VARCHAR(255) NOT NULL, "
            + "role_name VARCHAR(255) NOT NULL, PRIMARY KEY (role_id))";
    private static final String CREATE_ROLESPERMISSONS_TABLE = "CREATE TABLE roles_permissions (permission_id BIGINT NOT NULL, role_name VARCHAR(255) NOT NULL, "
            + "permission VARCHAR(255) NOT NULL, PRIMARY KEY (permission_id))";
    /**
     * The ord_ind and deleted columns are nullable here, and deleted is stored as a short string
     * rather than a boolean type.
     */
    private static final String CREATE_TESTPLAN_TABLE = "CREATE TABLE testplan (plan_id INTEGER NOT NULL, "
            + "testplanname VARCHAR(255) NOT NULL, selectID VARCHAR(255), ord_ind INTEGER , deleted VARCHAR(2), PRIMARY KEY (plan_id))";
    /**
     * Steps point to their plan through plan_id. The DDL declares no foreign-key constraint, so
     * the link is kept only by the code that writes the rows.
     */
    private static final String CREATE_TESTSTEP_TABLE = "CREATE TABLE teststep (step_id INTEGER NOT NULL, "
            + "plan_id INTEGER, ord_ind INTEGER NOT NULL, deleted VARCHAR(2), PRIMARY KEY (step_id))";
    /**
     * On Derby and Postgres, the DATETIME column is rewritten to TIMESTAMP before this runs. The
     * four columns that the ALTER statements below can add are already part of this statement, so
     * a table created from it never needs them.
     */
    private static final String CREATE_TESTRESULTS_TABLE = "CREATE TABLE testresult (result_id INTEGER NOT NULL, step_id INTEGER, measuredMinVal DOUBLE PRECISION, "
            + "measuredMaxVal DOUBLE PRECISION, unitStr VARCHAR(255), measuredLastVal DOUBLE PRECISION, evaluationMode varchar(512), result VARCHAR(2), dutID VARCHAR(255), "
            + "timestamp DATETIME, runID INTEGER, otherResult VARCHAR(512), userName varchar(512), PRIMARY KEY (result_id))";
    /**
     * Each ALTER adds exactly one column to testresult. These statements run only from
     * checkForNewTablesAndAdd, after a FinalDeviceTestResults probe fails. Run against a table
     * that already has the column, an ALTER fails on the duplicate column and is rolled back.
     */
    private static final String ALTER_TESTRESULTS_TABLE_OTHER_RESULT = "ALTER TABLE testresult ADD otherResult varchar(512)";
    private static final String ALTER_TESTRESULTS_TABLE_USER = "ALTER TABLE testresult ADD userName varchar(512)";
    private static final String ALTER_TESTRESULTS_TABLE_MEASURED_LAST_VAL = "ALTER TABLE testresult ADD measuredLastVal DOUBLE PRECISION";
    private static final String ALTER_TESTRESULTS_TABLE_EVALUATION_MODE = "ALTER TABLE testresult ADD evaluationMode varchar(512)";
    /**
     * Device steps also record a pluginProviderName, which cannot be null.
     */
    private static final String CREATE_DEVICETESTSTEP_TABLE = "CREATE TABLE deviceteststep (step_id INTEGER NOT NULL, pluginProviderName VARCHAR(255) NOT NULL, "
            + "PRIMARY KEY (step_id))";
    /**
     * From here on, most step tables hold only step_id as their primary key. Each is created with
     * the base schema, and some are also added later when their entity probe fails in
     * checkForNewTablesAndAdd.
     */
    private static final String CREATE_LOGICTESTSTEP_TABLE = "CREATE TABLE logicteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_PDFEXPORTSTEP_TABLE = "CREATE TABLE pdfexportstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_TABLEFILEEXPORTSTEP_TABLE = "CREATE TABLE tablefileexportstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_PRINTLABELSTEP_TABLE = "CREATE TABLE printlabelstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_PAUSETESTSTEP_TABLE = "CREATE TABLE pauseteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_CONDITIONALGOTOSTEP_TABLE = "CREATE TABLE conditionalgotostep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_INSTRUCTIONTESTSTEP_TABLE = "CREATE TABLE instructionteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_TEXTFIELDTESTSTEP_TABLE = "CREATE TABLE textfieldteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_GENERATEDTEXTFIELDTESTSTEP_TABLE = "CREATE TABLE generatedtextfieldteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    /**
     * Unlike the other step tables, this one also stores two integers, inputBeginning and
     * inputEnding.
     */
    private static final String CREATE_ENTERDUTIDSTEP_TABLE = "CREATE TABLE enterdutidstep (step_id INTEGER NOT NULL, inputBeginning INTEGER, inputEnding INTEGER, PRIMARY KEY (step_id))";
    private static final String CREATE_REPEATTESTPLANSTEP_TABLE = "CREATE TABLE repeattestplanstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_CPTESTSTEP_TABLE = "CREATE TABLE cpteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_IMPEDANCETESTSTEP_TABLE = "CREATE TABLE impedanceteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_CPTESTSORTERSTEP_TABLE = "CREATE TABLE cptestsorterstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_LPTESTSTEP_TABLE = "CREATE TABLE lpteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_DTESTSTEP_TABLE = "CREATE TABLE dteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_ESRTESTSTEP_TABLE = "CREATE TABLE esrteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_TURNRATIOTESTSTEP_TABLE = "CREATE TABLE turnratioteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_HVTESTSTEP_TABLE = "CREATE TABLE hvteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_IRESTESTSTEP_TABLE = "CREATE TABLE iresteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_IRESTESTSTEPWITHDCMODESTEP_TABLE = "CREATE TABLE iresteststepwithdcmode (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_RESTESTSTEP_TABLE = "CREATE TABLE resteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_IRCURRTESTSTEP_TABLE = "CREATE TABLE icurrteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_CHARGECAPACITOR_TABLE = "CREATE TABLE chargecapacitor (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_DISCHARGECAPACITOR_TABLE = "CREATE TABLE dischargecapacitor (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_CORRECTION_TABLE = "CREATE TABLE correctionstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_SETRELAISSTEP_TABLE = "CREATE TABLE setrelaisstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_SETSORTERSTEP_TABLE = "CREATE TABLE setsorterstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_RESETSORTERSTEP_TABLE = "CREATE TABLE resetsorterstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_WAITFORDEVICEEVENTSTEP_TABLE = "CREATE TABLE waitfordeviceeventstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_SETDIGITALOUTPUTSTEP_TABLE = "CREATE TABLE setdigitaloutputstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_SETDIGITALOUTPUTRESULTSTEP_TABLE = "CREATE TABLE setdigitaloutputresultstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_VOLTAGECRUVETESTSTEP_TABLE = "CREATE TABLE voltagecurveteststep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    private static final String CREATE_WAITFORSTARTSIGNALSTEP_TABLE = "CREATE TABLE waitforstartsignalstep (step_id INTEGER NOT NULL, PRIMARY KEY (step_id))";
    /**
     * Base row for every parameter. step_id links it to its step and ord_ind orders it within that
     * step. The typed parameter tables below reuse parameter_id as their own key.
     */
    private static final String CREATE_DEVICETESTPARAMETER_TABLE = "CREATE TABLE devicetestparameter (parameter_id INTEGER NOT NULL, "
            + "step_id INTEGER, ord_ind INTEGER, parameterName VARCHAR(255) NOT NULL, PRIMARY KEY (parameter_id))";
    private static final String CREATE_DEVICETESTPARAMETERBOOL_TABLE = "CREATE TABLE devicetestparameterbool (parameter_id INTEGER NOT NULL, val VARCHAR(2),  PRIMARY KEY (parameter_id))";
    private static final String CREATE_DEVICETESTPARAMETERBITS_TABLE = "CREATE TABLE devicetestparameterbits (parameter_id INTEGER NOT NULL, bitSet VARCHAR(255),  PRIMARY KEY (parameter_id))";
    private static final String CREATE_DEVICETESTPARAMETERCHANNELSELECT_TABLE = "CREATE TABLE devicetestparameterchannelselect (parameter_id INTEGER NOT NULL, channelStr VARCHAR(255),  PRIMARY KEY (parameter_id))";
    /**
     * createNativeTables rewrites the notNull column here into a quoted "NOTNULL" for Derby and
     * Postgres; MySQL gets it as written.
     */
    private static final String CREATE_DEVICETESTPARAMETERLIST_TABLE = "CREATE TABLE devicetestparameterlist (parameter_id INTEGER NOT NULL, chosenVal VARCHAR(255), notNull VARCHAR(2), PRIMARY KEY (parameter_id))";
    /**
     * Run only when the DeviceTestParameterList probe in checkForNewTablesAndAdd cannot read that
     * entity.
     */
    private static final String ALTER_DEVICETESTPARAMETERLIST_TABLE = "ALTER TABLE devicetestparameterlist ADD notNull VARCHAR(2)";
    private static final String CREATE_PARAMETERCHECKLISTOFTESTSTEPS_TABLE = "CREATE TABLE parameterchecklistofteststeps (parameter_id INTEGER NOT NULL, PRIMARY KEY (parameter_id))";
    /**
     * template allows up to 8000 characters, much more than the 255 used for other text columns.
     */
    private static final String CREATE_PARAMETERLABELTEMPLATE_TABLE = "CREATE TABLE parameterlabeltemplate (parameter_id INTEGER NOT NULL, template VARCHAR(8000), PRIMARY KEY (parameter_id))";
    /**
     * One row per chooseable value of a list parameter, ordered by ord_ind under its parameter_id.
     */
    private static final String CREATE_DEVICETESTPARAMETERLIST_CHOOSEABLEVALUES_TABLE = "CREATE TABLE chooseableval (chooseableval_id INTEGER NOT NULL, parameter_id BIGINT, ord_ind INTEGER, val VARCHAR(255), PRIMARY KEY (chooseableval_id))";
    /**
     * Each row refers to a step by name and step_id, with a selected flag, and is ordered by
     * ord_ind within its parameter.
     */
    private static final String CREATE_PARAMETERCHECKLISTOFTESTSTEPS_TESTSTEPSELECTEDREFERENCE_TABLE = "CREATE TABLE teststepselectedreference "
            + "(teststepselectedreference_id INTEGER NOT NULL, parameter_id BIGINT, ord_ind INTEGER, name VARCHAR(255), step_id INTEGER, selected VARCHAR(2), PRIMARY KEY (teststepselectedreference_id))";
    private static final String CREATE_PARAMETERLABELTEMPLATE_PARAMETERLABELTEMPLATEVARIABLE_TABLE = "CREATE TABLE parameterlabeltemplatevariable "
            + "(parameterlabeltemplatevariable_id INTEGER NOT NULL, parameter_id BIGINT, ord_ind INTEGER, name VARCHAR(255), selected VARCHAR(2), step_id INTEGER, PRIMARY KEY (parameterlabeltemplatevariable_id))";
    /**
     * Holds two lower and upper limit pairs, a set value and three separate unit strings.
     */
    private static final String CREATE_DEVICETESTPARAMETERNUMERIC_TABLE = "CREATE TABLE devicetestparameternumeric (parameter_id INTEGER NOT NULL, parameterLowerLimit DOUBLE PRECISION,"
            + "parameterUpperLimit DOUBLE PRECISION, secondParameterLowerLimit DOUBLE PRECISION, secondParameterUpperLimit DOUBLE PRECISION, "
            + "setVal DOUBLE PRECISION, parameterUnitStr VARCHAR(255),setUnitStr VARCHAR(255), secondUnitStr VARCHAR(255), PRIMARY KEY (parameter_id))";
    private static final String CREATE_DEVICETESTPARAMETERTEXT_TABLE = "CREATE TABLE devicetestparametertext (parameter_id INTEGER NOT NULL, "
            + "textValue VARCHAR(255), PRIMARY KEY (parameter_id))";
    /**
     * The open-file, open-folder and save-file tables below all share the same two columns,
     * textValue and fileType.
     */
    private static final String CREATE_DEVICETESTPARAMETEROPENFILEPATH_TABLE = "CREATE TABLE devicetestparameteropenfilepath (parameter_id INTEGER NOT NULL, "
            + "textValue VARCHAR(255), fileType VARCHAR(255), PRIMARY KEY (parameter_id))";
    private static final String CREATE_DEVICETESTPARAMETEROPENFOLDER_TABLE = "CREATE TABLE devicetestparameteropenfolderpath (parameter_id INTEGER NOT NULL, "
            + "textValue VARCHAR(255), fileType VARCHAR(255), PRIMARY KEY (parameter_id))";
    private static final String CREATE_DEVICETESTPARAMETERSAVEFILE_TABLE = "CREATE TABLE devicetestparametersavefilepath (parameter_id INTEGER NOT NULL, "
            + "textValue VARCHAR(255), fileType VARCHAR(255), PRIMARY KEY (parameter_id))";
    /**
     * The sequence is created after the tables in both creation paths. createNativeTables leaves
     * it out for MySQL URLs.
     */
    private static final String CREATE_HIBERNATE_SEQUENCE = "CREATE SEQUENCE HIBERNATE_SEQUENCE START WITH 1";
    /**
     * Set only by connectToDatabase when it succeeds. The same instance serves every DAO method
     * until closeDBConnection closes it.
     */
    private EntityManagerFactory emf;
    /**
     * Helper objects that do the actual queries. This class hands them an EntityManager, or the
     * factory itself, on each call.
     */
    JPAUserManager userManager = new JPAUserManager();
    JPALicenceUtils jpaLicenceUtils = new JPALicenceUtils();
    JPATestPlanAndStepsUtils jpaTestPlanAndStepsUtils = new JPATestPlanAndStepsUtils();
    JPARunIdUtils jpaRunIdUtils = new JPARunIdUtils();
    /**
     * Filled in by the constructor from the JDBC parameter map. closeDBConnection reuses url, user
     * and password.
     */
    String driver = "";
    String url = "";
    String user = "";
    String password = "";
    /**
     * Credentials in Derby URL form, appended to the URL for any database that is not MySQL or
     * Postgres.
     */
    String userAndPw = "";
    /**
     * Used by both createTables (plain JDBC) and createNativeTables (JPA native queries). The
     * statements run in this order, and the first one that fails ends the loop. The ALTER
     * statements and the sequence are kept out of this list.
     */
    String[] tableCreationStatements = {
        CREATE_USERS_TABLE,
        CREATE_INSTANCES_TABLE,
        CREATE_USERROLES_TABLE,
        CREATE_ROLESPERMISSONS_TABLE,
        CREATE_TESTPLAN_TABLE,
        CREATE_TESTSTEP_TABLE,
        CREATE_TESTRESULTS_TABLE,
        CREATE_DEVICETESTSTEP_TABLE,
        CREATE_LOGICTESTSTEP_TABLE,
        CREATE_PDFEXPORTSTEP_TABLE,
        CREATE_TABLEFILEEXPORTSTEP_TABLE,
        CREATE_PRINTLABELSTEP_TABLE,
        CREATE_PAUSETESTSTEP_TABLE,
        CREATE_CONDITIONALGOTOSTEP_TABLE,
        CREATE_REPEATTESTPLANSTEP_TABLE,
        CREATE_ENTERDUTIDSTEP_TABLE,
        CREATE_TEXTFIELDTESTSTEP_TABLE,
        CREATE_GENERATEDTEXTFIELDTESTSTEP_TABLE,
        CREATE_CPTESTSTEP_TABLE,
        CREATE_CPTESTSORTERSTEP_TABLE,
        CREATE_LPTESTSTEP_TABLE,
        CREATE_DTESTSTEP_TABLE,
        CREATE_ESRTESTSTEP_TABLE,
        CREATE_HVTESTSTEP_TABLE,
        CREATE_IRESTESTSTEP_TABLE,
        CREATE_RESTESTSTEP_TABLE,
        CREATE_IRCURRTESTSTEP_TABLE,
        CREATE_SETRELAISSTEP_TABLE,
        CREATE_SETSORTERSTEP_TABLE,
        CREATE_RESETSORTERSTEP_TABLE,
        CREATE_CHARGECAPACITOR_TABLE,
        CREATE_DISCHARGECAPACITOR_TABLE,
        CREATE_CORRECTION_TABLE,
        CREATE_WAITFORDEVICEEVENTSTEP_TABLE,
        CREATE_WAITFORSTARTSIGNALSTEP_TABLE,
        CREATE_DEVICETESTPARAMETER_TABLE,
        CREATE_DEVICETESTPARAMETERBOOL_TABLE,
        CREATE_DEVICETESTPARAMETERBITS_TABLE,
        CREATE_DEVICETESTPARAMETERCHANNELSELECT_TABLE,
        CREATE_DEVICETESTPARAMETERLIST_TABLE,
        CREATE_DEVICETESTPARAMETERLIST_CHOOSEABLEVALUES_TABLE,
        CREATE_PARAMETERLABELTEMPLATE_TABLE,
        CREATE_PARAMETERLABELTEMPLATE_PARAMETERLABELTEMPLATEVARIABLE_TABLE,
        CREATE_PARAMETERCHECKLISTOFTESTSTEPS_TABLE,
        CREATE_PARAMETERCHECKLISTOFTESTSTEPS_TESTSTEPSELECTEDREFERENCE_TABLE,
        CREATE_DEVICETESTPARAMETERNUMERIC_TABLE,
        CREATE_DEVICETESTPARAMETERTEXT_TABLE,
        CREATE_DEVICETESTPARAMETEROPENFILEPATH_TABLE,
        CREATE_DEVICETESTPARAMETERSAVEFILE_TABLE,
        CREATE_DEVICETESTPARAMETEROPENFOLDER_TABLE,
        CREATE_TURNRATIOTESTSTEP_TABLE,
        CREATE_VOLTAGECRUVETESTSTEP_TABLE,
        CREATE_IRESTESTSTEPWITHDCMODESTEP_TABLE,
        CREATE_SETDIGITALOUTPUTSTEP_TABLE,
        CREATE_IMPEDANCETESTSTEP_TABLE,
        CREATE_SETDIGITALOUTPUTRESULTSTEP_TABLE,
        CREATE_INSTRUCTIONTESTSTEP_TABLE
    };

      /**
       * Order matters. The Derby database must exist before the connection check, emf must exist
       * before the EntityManager is created, and the base tables must exist before
       * checkForNewTablesAndAdd probes entities that rely on them.
       */
      public JpaDAOFactory(Map<String, String> jdbcParameters) throws SQLException {
       // The keys are the standard JPA JDBC property names. The same map is later passed to
       // Persistence as overriding properties.
       driver = jdbcParameters.get("javax.persistence.jdbc.driver");
       url = jdbcParameters.get("javax.persistence.jdbc.url");
       user = jdbcParameters.get("javax.persistence.jdbc.user");
       password = jdbcParameters.get("javax.persistence.jdbc.password");
       // For example, user "app" and password "pw" give ";user=app;password=pw".
       userAndPw =";user=" + user + ";password=" + password;

        // Embedded Derby: create the database and its tables on first start
        if ("org.apache.derby.iapi.jdbc.AutoloadedDriver".equals(driver) && url.startsWith("jdbc:derby:")) {
            createDatabaseIfNotExists(url);
        }

        // connectToDatabase only logs its own failures, so emf is set only if the connection and
        // the factory creation both succeeded.
        connectToDatabase(jdbcParameters, url, user, password, userAndPw);

        // A single EntityManager serves both schema checks. The finally block closes it even when
        // a check throws.
        EntityManager em = emf.createEntityManager();
        try {
            // The base schema is checked first, because the later probes and ALTER statements act
            // on tables this step creates.
            checkForTablesAndCreateIfNotExists(driver, em, url);
            checkForNewTablesAndAdd(em);
        } finally {
            if (em != null) {
                if (em.isOpen()) {
                    em.close();
                }
            }
        }
    }

    /**
     * A plain connection, without the create flag, serves as the existence test. Any SQLException
     * counts as "database missing", and the first message is logged before the retry.
     */
    private void createDatabaseIfNotExists(String url) throws SQLException {
        try {
            // The probe connection is closed at once; it is opened only to see whether the open
            // succeeds.
            DriverManager.getConnection(url).close();

        } catch (SQLException se) {
            logger.info(se.getMessage());
            logger.info("Trying to create a new database ...");
            // With ";create=true", Derby creates the database. Errors from createTables are not
            // caught here, so they leave the constructor as SQLException.
            try (Connection connection = DriverManager.getConnection(url + ";create=true")) {
                createTables(connection);
            }
        }
    }

    /**
     * Each statement uses its own PreparedStatement, which is closed by try-with-resources. The
     * first statement that fails ends the loop and propagates, and the statements after it are not
     * run.
     */
    private void createTables(Connection connection) throws SQLException {
        for (String statement : tableCreationStatements) {
            // Derby has no DATETIME type, as in createNativeTables.
            try (PreparedStatement tempStatement = connection.prepareStatement(statement.replaceAll("DATETIME", "TIMESTAMP"))) {
                tempStatement.execute();
            }
        }
        // The sequence is created only after every table statement has succeeded.
        try (PreparedStatement tempStatement = connection.prepareStatement(CREATE_HIBERNATE_SEQUENCE)) {
            tempStatement.execute();
        }
    }

    /**
     * Opens a JDBC connection as a reachability check before building the JPA factory. Failures
     * are logged and not rethrown, so emf stays null if any step here throws.
     */
    private void connectToDatabase(Map<String, String> jdbcParameters, String url, String user, String password, String userAndPw) {
        // Step 2: Connect to Database with jdbc
        try {
            // MySQL and Postgres URLs get the credentials as arguments. Only once this connection
            // succeeds is the factory built below, from the persistence unit, with jdbcParameters
            // as overriding properties.
            if (url.startsWith("jdbc:mysql") || url.startsWith("jdbc:postgres")) {
                DriverManager.getConnection(url, user, password);
            } else {
                // Other URLs use Derby's form, for example
                // "jdbc:derby:mydb;user=app;password=pw;create=true". On a database that already
                // exists, create=true only connects to it.
                DriverManager.getConnection(url + userAndPw + ";create=true");
            }

            // Step 3: Building the emf
            emf = Persistence.createEntityManagerFactory("ST_Caplink_PersistenceUnit", jdbcParameters);
            logger.info("JPA Entity Manager Factory successfully created for 'ST_Caplink_PersistenceUnit' ...");
        } catch (Exception ex) {
            // This catch covers the connection and the factory creation, so any exception from
            // either one ends up only in the log.
            logger.error("Error occurred", ex);
        }
    }

    /**
     * Decides whether the base schema exists by probing the users table. Only an exception from
     * the probe triggers table creation.
     */
    private void checkForTablesAndCreateIfNotExists(String driver, EntityManager em, String url) {
        // Step 4: check if table exists with JPA
        try {
            logger.info("Trying to find user 'Admin' ...");
            // If there is no Admin row, find returns null without throwing, and the tables are
            // left alone.
            em.find(Users.class, "Admin");
        } catch (Exception pe) {
            logger.info("Caught PersistenceException. Trying to create tables ...");
            try {
                // All base tables are created in one transaction. If any statement fails, the
                // transaction is rolled back if still active and the error is logged, so no
                // exception leaves this method.
                em.getTransaction().begin();
                createNativeTables(driver, em, url);
                em.getTransaction().commit();
            } catch (Exception e) {
                logger.error("Error creating native tables", e);
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
            }
        }
    }

    /**
     * Runs each statement in tableCreationStatements as a native query, adjusting it for the
     * database the driver name indicates.
     */
    private void createNativeTables(String driver, EntityManager em, String url) {
        for (String statement : tableCreationStatements) {
            // Derby and Postgres are recognised from the driver class name. For example,
            // "timestamp DATETIME" in the testresult DDL becomes "timestamp TIMESTAMP", and in the
            // devicetestparameterlist DDL "notNull VARCHAR(2)" becomes "\"NOTNULL\" VARCHAR(2)".
            // MySQL keeps both as written.
            if (driver.contains("derby") || driver.contains("postgres")) {
                statement = statement.replaceAll("DATETIME", "TIMESTAMP");
                // notNull is a reserved word in Postgres; Derby stores the column as NOTNULL.
                statement = statement.replace("notNull VARCHAR(2)", "\"NOTNULL\" VARCHAR(2)");
            }
            em.createNativeQuery(statement).executeUpdate();
            logger.info("Created table: " + statement);
        }
        // This check looks at the URL, not the driver, so a jdbc:mysql URL skips the sequence
        // whatever driver is set.
        if (!url.startsWith("jdbc:mysql")) {
            em.createNativeQuery(CREATE_HIBERNATE_SEQUENCE).executeUpdate();
        }
    }

    /**
     * Passes creation of the admin account with the given password on to userManager.
     */
    private void createSTAdmin(String password) {
        userManager.createSTAdmin(password);
    }

    /**
     * Each block probes one entity with find(…, 1). A row with id 1 need not exist, since find
     * then returns null. An exception is taken to mean that a table or mapped column is missing,
     * and the matching DDL is run. Up to the second testresult block, each DDL runs in its own
     * transaction and errors are only logged, so one failure does not stop the later checks.
     */
    private void checkForNewTablesAndAdd(EntityManager em) {

        /*New columns*/
        //Test results
        try {
            // A find checks all mapped columns at once and cannot say which one is missing. So
            // only one ALTER is tried per probe, and the probe is repeated before the next ALTER.
            // If a database lacks only evaluationMode, this probe fails and the measuredLastVal
            // ALTER fails on the duplicate column and is rolled back. The next probe still fails
            // and adds evaluationMode.
            em.find(FinalDeviceTestResults.class, 1);
        } catch (Exception e) {
            // The failed probe is logged before the ALTER is tried, so a database that lacks the
            // column logs one error here even when the ALTER then succeeds.
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                // measuredLastVal is the first column tried. If it already exists, this ALTER
                // fails, is rolled back, and control moves on to the next probe.
                em.createNativeQuery(ALTER_TESTRESULTS_TABLE_MEASURED_LAST_VAL).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        try {
            // Probing again lets the evaluationMode ALTER run only if the entity still cannot be
            // read after the first ALTER.
            em.find(FinalDeviceTestResults.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(ALTER_TESTRESULTS_TABLE_EVALUATION_MODE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Device test parameterlist
        try {
            // A failure here is taken to mean the list table lacks its notNull column, which this
            // ALTER adds.
            em.find(DeviceTestParameterList.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(ALTER_DEVICETESTPARAMETERLIST_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }

        /*NEW STEPS*/
        //Conditional Goto Step
        try {
            // From here on, each probe stands for a whole table. A failed find creates the
            // matching empty table; here ConditionalGoToStep maps to conditionalgotostep.
            em.find(ConditionalGoToStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_CONDITIONALGOTOSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //ESR
        try {
            // ESRTest is backed by the esrteststep table.
            em.find(ESRTest.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_ESRTESTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Instruction
        try {
            // InstructionStep is backed by the instructionteststep table.
            em.find(InstructionStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_INSTRUCTIONTESTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //SetDigitalOutputResult
        try {
            // SetDigitalOutputResult is backed by the setdigitaloutputresultstep table.
            em.find(SetDigitalOutputResult.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_SETDIGITALOUTPUTRESULTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Impedance
        try {
            // ImpedanceTest is backed by the impedanceteststep table.
            em.find(ImpedanceTest.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_IMPEDANCETESTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //SetDigitalOutput
        try {
            // SetDigitalOutput is backed by the setdigitaloutputstep table.
            em.find(SetDigitalOutput.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_SETDIGITALOUTPUTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //IReswithDCMode
        try {
            // InsulationResistanceWithDCModeTest is backed by the iresteststepwithdcmode table.
            em.find(InsulationResistanceWithDCModeTest.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_IRESTESTSTEPWITHDCMODESTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Voltagecurve
        try {
            // VoltageCurveTest is backed by the voltagecurveteststep table.
            em.find(VoltageCurveTest.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_VOLTAGECRUVETESTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Turn ratio
        try {
            // TurnRatioTest is backed by the turnratioteststep table.
            em.find(TurnRatioTest.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_TURNRATIOTESTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Resistance
        try {
            // ResistanceTest is backed by the resteststep table.
            em.find(ResistanceTest.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_RESTESTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Tablefile
        try {
            // ExportToTableFileStep is backed by the tablefileexportstep table.
            em.find(ExportToTableFileStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_TABLEFILEEXPORTSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Waitforstart
        try {
            // WaitForStartSignal is backed by the waitforstartsignalstep table.
            em.find(WaitForStartSignal.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_WAITFORSTARTSIGNALSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Resetsort
        try {
            // ResetSorterStep is backed by the resetsorterstep table.
            em.find(ResetSorterStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(CREATE_RESETSORTERSTEP_TABLE).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                logger.error("Error occurred", ex);
            }
        }
        //Testres
        try {
            // A failure here leads to two ALTER statements in a row with no probe between them.
            // Take a table that lacks only otherResult and userName: both earlier testresult
            // probes fail and their ALTER statements fail on duplicate columns, then this block
            // adds both columns.
            em.find(FinalDeviceTestResults.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            try {
                em.getTransaction().begin();
                em.createNativeQuery(ALTER_TESTRESULTS_TABLE_OTHER_RESULT).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                // The failed transaction is rolled back here, and clear() then detaches every
                // entity the EntityManager holds before the next ALTER starts.
                em.getTransaction().rollback();
                em.clear();
                logger.error("Error occurred", ex);
            }
            try {
                em.getTransaction().begin();
                // Runs whether or not the otherResult ALTER succeeded, so an existing otherResult
                // column does not stop userName from being added.
                em.createNativeQuery(ALTER_TESTRESULTS_TABLE_USER).executeUpdate();
                em.getTransaction().commit();
            } catch (Exception ex) {
                em.clear();
                logger.error("Error occurred", ex);
            }
        }
        //SORTER
        try {
            // From this probe on, the DDL is not wrapped in its own catch. A failing statement
            // leaves this method and the constructor, after the constructor's finally block has
            // closed the EntityManager.
            em.find(SetSorterStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_SETSORTERSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        try {
            // CapacityTestSorter is backed by the cptestsorterstep table.
            em.find(CapacityTestSorter.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_CPTESTSORTERSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //WAIT FOR DEVICE EVENT
        try {
            // WaitForDeviceEventStep is backed by the waitfordeviceeventstep table.
            em.find(WaitForDeviceEventStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_WAITFORDEVICEEVENTSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //GENERATED TEXTFIELDSTEP
        try {
            // GeneratedTextFieldStep is backed by the generatedtextfieldteststep table.
            em.find(GeneratedTextFieldStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_GENERATEDTEXTFIELDTESTSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //PARAMETERLABELTEMPLATE
        try {
            // ParameterLabelTemplate is backed by parameterlabeltemplate, which also keeps the
            // template text.
            em.find(ParameterLabelTemplate.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_PARAMETERLABELTEMPLATE_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //PARAMETERLABELTEMPLATEVARIABLE
        try {
            // ParameterLabelTemplateVariable is backed by parameterlabeltemplatevariable, with one
            // row per variable, ordered under its parameter.
            em.find(ParameterLabelTemplateVariable.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_PARAMETERLABELTEMPLATE_PARAMETERLABELTEMPLATEVARIABLE_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //PARAMETERCHECKLISTOFTESTSTEPS
        try {
            // ParameterCheckListOfTestSteps is backed by parameterchecklistofteststeps.
            em.find(ParameterCheckListOfTestSteps.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_PARAMETERCHECKLISTOFTESTSTEPS_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //TESTSTEPSELECTEDREFERENCE
        try {
            // TestStepSelectedReference is backed by teststepselectedreference, which holds the
            // per-step selections of a check list.
            em.find(TestStepSelectedReference.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_PARAMETERCHECKLISTOFTESTSTEPS_TESTSTEPSELECTEDREFERENCE_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //TEXTEFIELDSTEP
        try {
            // TextFieldStep is backed by the textfieldteststep table.
            em.find(TextFieldStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_TEXTFIELDTESTSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //inductanceTestStep
        try {
            // InductanceTest is backed by the lpteststep table, whose name differs from the
            // entity's.
            em.find(InductanceTest.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_LPTESTSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //PrintlabelStep
        try {
            // PrintLabelStep is backed by the printlabelstep table.
            em.find(PrintLabelStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_PRINTLABELSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //Repeatstep
        try {
            // RepeatTestPlan is backed by the repeattestplanstep table.
            em.find(RepeatTestPlan.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_REPEATTESTPLANSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //PDF export
        try {
            // ExportToPDFStep is backed by the pdfexportstep table.
            em.find(ExportToPDFStep.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_PDFEXPORTSTEP_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //FilepathParameter
        try {
            // DeviceTestParameterOpenFilePath is backed by devicetestparameteropenfilepath.
            em.find(DeviceTestParameterOpenFilePath.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_DEVICETESTPARAMETEROPENFILEPATH_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //FilepathParameter
        try {
            // DeviceTestParameterSaveFilePath is backed by devicetestparametersavefilepath.
            em.find(DeviceTestParameterSaveFilePath.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_DEVICETESTPARAMETERSAVEFILE_TABLE).executeUpdate();
            em.getTransaction().commit();
        }

        //FilefolderParameter
        try {
            // DeviceTestParameterOpenFolderPath is backed by devicetestparameteropenfolderpath.
            em.find(DeviceTestParameterOpenFolderPath.class, 1);
        } catch (Exception e) {
            logger.error("Error occurred", e);
            em.getTransaction().begin();
            em.createNativeQuery(CREATE_DEVICETESTPARAMETEROPENFOLDER_TABLE).executeUpdate();
            em.getTransaction().commit();
        }
    }

    @Override
    public void createObject(Object obj) {
        // Each call uses its own EntityManager and transaction. Errors roll the transaction back
        // if it is still active and are logged, not rethrown, so the caller gets no sign that
        // persisting failed.
        EntityManager em = null;
        try {
            // getEmf() returns the shared factory built in the constructor, so this works only
            // after connectToDatabase has succeeded.
            em = getEmf().createEntityManager();
            em.getTransaction().begin();
            em.persist(obj);
            em.getTransaction().commit();

        } catch (Exception e) {
            if (em != null) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
            }
            logger.error("Error occurred", e);
        } finally {
            if (em != null) {
                if (em.isOpen()) {
                    em.close();
                }
            }
        }
    }

    /**
     * Returns the one factory shared by all DAO methods. It is null when connectToDatabase failed.
     */
    public EntityManagerFactory getEmf() {
        return emf;
    }

    @Override
    public Users findUserByName(String aUsername) {
        // Like the other delegating methods below, this creates a new EntityManager for each call
        // and hands it to the helper. This class keeps no reference to it afterwards.
        return userManager.findUserByName(getEmf().createEntityManager(), aUsername);
    }

    @Override
    public void updateUserPassword(String aUsername, String aPassword) {
        userManager.updateUserPassword(getEmf().createEntityManager(), aUsername, aPassword);
    }

    @Override
    public List<Users> getUserList() {
        return userManager.getUserList(getEmf().createEntityManager());
    }

    @Override
    public List<TestPlan> getTestPlans() {
        // Unlike most of the other delegates, this one passes the factory itself, so the helper
        // creates its own EntityManager.
        return jpaTestPlanAndStepsUtils.getTestPlans(getEmf());
    }

    @Override
    public List<FinalDeviceTestResults> getTestResults() {
        // The test-result reads all go through the helper's "Save" variants, each with a new
        // EntityManager.
        return jpaTestPlanAndStepsUtils.getTestResultsSave(getEmf().createEntityManager());
    }

    @Override
    public List<FinalDeviceTestResults> getTestLastResults() {
        return jpaTestPlanAndStepsUtils.getLastTestResultsSave(getEmf().createEntityManager());
    }

    @Override
    public List<FinalDeviceTestResults> getTestResultsByDutID(String dutID) {
        return jpaTestPlanAndStepsUtils.getTestResultsByDutIDSave(getEmf().createEntityManager(), dutID);
    }

    @Override
    public List<FinalDeviceTestResults> getTestResultsByDate(LocalDate date) {
        return jpaTestPlanAndStepsUtils.getTestResultsByDateSave(getEmf().createEntityManager(), date);
    }

    @Override
    public List<Integer> getRunIds() {
        // Run IDs are taken from the list that getTestLastResults returns, not from a separate
        // query.
        return jpaRunIdUtils.getRunIds(getTestLastResults());
    }

    public boolean checkIfRunIDExists(int generatedRunID) {
        // Passes the factory rather than an EntityManager, so every check in generateRunID's loop
        // gets its own database access.
        return jpaRunIdUtils.checkIfRunIDExists(getEmf(), generatedRunID);
    }

    @Override
    public void createUser(Users aUser) {
        userManager.createUser(getEmf().createEntityManager(), aUser);
    }

    @Override
    public void deleteTestPlan(TestPlan tst) {
        // The plan is handed over as given. Its removal and any effect on its steps are left to
        // the helper.
        jpaTestPlanAndStepsUtils.deleteTestPlan(getEmf().createEntityManager(), tst);
    }

    @Override
    public boolean checkForTextFieldValueAlreadyInDB(String value) {
        return jpaTestPlanAndStepsUtils.checkForTextFieldValueAlreadyInDB(getEmf().createEntityManager(), value);
    }

    @Override
    public void deleteTestStep(TestStep step) {
        jpaTestPlanAndStepsUtils.deleteTestStep(getEmf().createEntityManager(), step);
    }

    @Override
    public void updateTestStep(TestStep step) {
        // Updates go through a new EntityManager each time, so they do not share a persistence
        // context with earlier calls.
        jpaTestPlanAndStepsUtils.updateTestStep(getEmf().createEntityManager(), step);
    }

    @Override
    public void updateResult(FinalDeviceTestResults result) {
        jpaTestPlanAndStepsUtils.updateResult(getEmf().createEntityManager(), result);
    }

    @Override
    public void updateDeviceTestParameter(DeviceTestParameter par) {
        jpaTestPlanAndStepsUtils.updateDeviceTestParameter(getEmf().createEntityManager(), par);
    }

    @Override
    public void updateTestPlan(TestPlan tst) {

        jpaTestPlanAndStepsUtils.updateTestPlan(getEmf().createEntityManager(), tst);
    }

    @Override
    public void loadTestPlanSteps(TestPlan tst) {
        jpaTestPlanAndStepsUtils.loadTestPlanSteps(getEmf(), tst);
    }

    @Override
    public void deleteUser(String aUsername) {
        userManager.deleteUser(getEmf().createEntityManager(), aUsername);
    }

    @Override
    public void deleteTestResult(ResultTableValue resultTableValue) {
        // There are two deleteTestResult overloads. This one takes a table row value, and the one
        // below takes the result entity itself.
        jpaTestPlanAndStepsUtils.deleteTestResult(getEmf().createEntityManager(), resultTableValue);
    }

    @Override
    public void deleteTestResult(FinalDeviceTestResults resultTableValue) {
        jpaTestPlanAndStepsUtils.deleteTestResult(getEmf().createEntityManager(), resultTableValue);
    }

    @Override
    public User_roles updateRoleForUser(Users aUser, User_roles.Role aRole, boolean hasRole) {
        // hasRole chooses whether the role is granted or taken away. The helper returns the
        // resulting User_roles.
        return userManager.updateRoleForUser(getEmf().createEntityManager(), aUser, aRole, hasRole);
    }

    @Override
    public int generateRunID() {
        int id;

        // Draws new IDs until one is not yet in the database, with one database check per draw.
        // The loop ends only once the generator yields an unused ID.
        do {
            id = jpaRunIdUtils.generateUniqueId();
        } while (checkIfRunIDExists(id));

        return id;
    }

    @Override
    public boolean checkKeyIsInDBAndIsOwn(String key) {
        // Licence key checks and writes also get a new EntityManager for each call.
        return jpaLicenceUtils.checkKeyIsInDBAndIsOwn(getEmf().createEntityManager(), key);
    }

    @Override
    public boolean writeKeyToDBIfNotAlreadyOwned(String key) {
        return jpaLicenceUtils.writeKeyToDBIfNotAlreadyOwned(getEmf().createEntityManager(), key);
    }

    @Override
    public void closeDBConnection() {
        try {
            // Only URLs containing "derby" get a shutdown request; other databases go straight to
            // closing the factory.
            if (url.contains("derby")) {
                // For example, "jdbc:derby:mydb" becomes "jdbc:derby:mydb;shutdown=true". Derby
                // answers a shutdown request by throwing SQLException instead of returning a
                // connection.
                DriverManager.getConnection(url + ";shutdown=true", user, password);
            }
        } catch (SQLException e) {
            // The SQL state decides only whether the closing message is logged. No SQLException
            // from the shutdown request leaves this method.
            if (!"SQLState08006".equals(e.getSQLState())) {
                logger.info("Internal DB connection closed");
            }
        }
         // Runs for every database type once the shutdown attempt is over. No DAO method that uses
         // getEmf() can work after this.
         emf.close();
    }
}
