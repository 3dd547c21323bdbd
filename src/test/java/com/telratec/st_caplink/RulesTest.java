/*
 * Checks the rules the first start relies on, directly against the application's own storage and
 * helper classes after a single start to the main menu. Several tests bypass the DAO methods: they
 * open their own EntityManager from the JpaDAOFactory's EntityManagerFactory and use native SQL,
 * to see raw column values or to read entities back apart from the application's own session. The
 * last test changes a registry flag and a property to reach other scenes and then puts both back.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.bo.ActivatedInstance;
import com.telratec.st_caplink.daofactories.JpaDAOFactory;
import com.telratec.st_caplink.daofactories.PasswordPolicy;
import com.telratec.st_caplink.daofactories.PasswordsDontMatchException;
import com.telratec.st_caplink.daofactories.PasswordsTooShortException;
import com.telratec.st_caplink.communication.SerialCom;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBits;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.spi.parameter.ParameterCheckListOfTestSteps;
import com.telratec.st_caplink.spi.parameter.TestStepSelectedReference;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.TestPlanManager;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;
import com.telratec.st_caplink.utils.RegistryHelper;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the first start rests on, against the program's own database. */
public class RulesTest {

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        startToMainMenu();
    }

    @Test
    public void passwordPolicyChecksEqualityFirstThenALengthOfThree() throws Exception {
        // "ab" against "abc" is both different and too short, yet the mismatch is what gets
        // reported, so equality is checked first. "ab" twice is too short, and "abc" twice is the
        // shortest pair that passes without an exception.
        assertThrows(PasswordsDontMatchException.class, () -> PasswordPolicy.checkPasswords("ab", "abc"));
        assertThrows(PasswordsTooShortException.class, () -> PasswordPolicy.checkPasswords("ab", "ab"));
        PasswordPolicy.checkPasswords("abc", "abc");
    }

    @Test
    public void flagsAreStoredInTwoCharactersAndNullReadsFalse() throws Exception {
        JpaDAOFactory df = (JpaDAOFactory) ST_Caplink.getTheDAOFactory();
        TestPlan deleted = new TestPlan("flagged");
        deleted.setDeleted(true);
        // Both plans are persisted so the native queries can read their raw deleted column: "1"
        // for true and "0" for false.
        df.createObject(deleted);
        TestPlan kept = new TestPlan("kept");
        df.createObject(kept);
        EntityManager em = df.getEmf().createEntityManager();
        try {
            assertEquals("1", em.createNativeQuery("SELECT deleted FROM testplan WHERE testplanname = ?")
                    .setParameter(1, "flagged").getSingleResult());
            assertEquals("0", em.createNativeQuery("SELECT deleted FROM testplan WHERE testplanname = ?")
                    .setParameter(1, "kept").getSingleResult());
            // The NULL is written in its own transaction. em.clear() then drops the cached
            // entities, so find has to read the row from the database, where a NULL flag must come
            // back as false.
            em.getTransaction().begin();
            em.createNativeQuery("UPDATE testplan SET deleted = NULL WHERE testplanname = ?").setParameter(1, "flagged").executeUpdate();
            em.getTransaction().commit();
            em.clear();
            assertFalse(em.find(TestPlan.class, deleted.getPlan_id()).isDeleted());
        } finally {
            em.close();
        }
    }

    @Test
    public void aKeyBelongsToTheMachineThatStoredItFirst() throws Exception {
        JpaDAOFactory df = (JpaDAOFactory) ST_Caplink.getTheDAOFactory();
        // A key that is not stored yet is not owned. The first write stores it and returns true,
        // and writing a key this machine already owns returns true again.
        assertFalse(df.checkKeyIsInDBAndIsOwn("NEW-KEY"));
        assertTrue(df.writeKeyToDBIfNotAlreadyOwned("NEW-KEY"));
        assertTrue(df.checkKeyIsInDBAndIsOwn("NEW-KEY"));
        assertTrue(df.writeKeyToDBIfNotAlreadyOwned("NEW-KEY"));

        ActivatedInstance other = new ActivatedInstance();
        other.setActivationKey("OTHER-KEY");
        other.setHwID("0A0B0C0D0E0F");
        // A key stored with a different hardware ID belongs to another machine: it is not owned,
        // and writing it is refused with false.
        df.createObject(other);
        assertFalse(df.checkKeyIsInDBAndIsOwn("OTHER-KEY"));
        assertFalse(df.writeKeyToDBIfNotAlreadyOwned("OTHER-KEY"));
    }

    @Test
    public void aPluginStepsBitsAndCheckListParametersAreStored() throws Exception {
        TestPlan plan = new TestPlan("Plugin parameters");
        plan.setSelectID("PP");
        fx(() -> {
            TestPlanManager.getInstance().addTestPlan(plan);
            return null;
        });
        // The text step gets the name "Lot" through its "Name" parameter and is added before the
        // check list is built. initTestSteps therefore runs while the plan holds only this step,
        // and the read-back list must be exactly ["Lot"].
        TextFieldStep lot = new TextFieldStep();
        ((DeviceTestParameterText) lot.getTestParameters().stream().filter(p -> p.getParameterName().equals("Name")).findFirst().get()).setTextValue("Lot");
        plan.add(lot);
        CapacityTest step = new CapacityTest(DevicePluginManagerSingleton.getInstance().getDevicePluginByName("Simulated Meter"));
        ParameterCheckListOfTestSteps checkList = new ParameterCheckListOfTestSteps("Fields");
        checkList.initTestSteps(plan);
        step.addAllToTestParameters(List.of(new DeviceTestParameterBits("Outputs", "1010"), checkList));
        plan.add(step);

        // A separate EntityManager finds the step by its ID, which shows that adding it to the
        // registered plan was enough to store both parameters.
        EntityManager em = ((JpaDAOFactory) ST_Caplink.getTheDAOFactory()).getEmf().createEntityManager();
        try {
            TestStep read = em.find(TestStep.class, step.getStep_id());
            assertEquals("1010", read.getTestParameters().stream().filter(p -> p instanceof DeviceTestParameterBits)
                    .map(p -> ((DeviceTestParameterBits) p).getBits()).findFirst().orElse(null));
            assertEquals(List.of("Lot"), read.getTestParameters().stream().filter(p -> p instanceof ParameterCheckListOfTestSteps)
                    .flatMap(p -> ((ParameterCheckListOfTestSteps) p).getTestSteps().stream()).map(TestStepSelectedReference::getName).collect(Collectors.toList()));
        } finally {
            em.close();
        }
    }

    @Test
    public void aSerialDevicesRepliesArePoppedNewestFirst() {
        // popLastMessage removes and returns the last reply, so "OK", "7", "OK" come back in
        // reverse order, and the middle "7" is what shows the order. An empty list gives "".
        SerialCom serial = new SerialCom();
        serial.getAllMessages().addAll(List.of("OK", "7", "OK"));
        assertEquals("OK", serial.popLastMessage());
        assertEquals("7", serial.popLastMessage());
        assertEquals("OK", serial.popLastMessage());
        assertEquals("", serial.popLastMessage());
    }

    @Test
    public void theNextSceneIsTheFirstStepStillMissing() throws Exception {
        // With setup done and database properties present, the next scene is the login. With the
        // setup flag cleared it is the device setup. With the JDBC driver property also removed it
        // is the database form, so missing database parameters take precedence over the setup
        // flag. The property and the flag are put back so later tests see the normal state.
        assertEquals("LoginView", fx(ST_Caplink::determineNextScene));
        RegistryHelper.getInstance().setBooleanValue("initialSetupDone", false);
        assertEquals("SelectDevicesSetupView", fx(ST_Caplink::determineNextScene));
        String driver = (String) ST_Caplink.getTheProps().remove("javax.persistence.jdbc.driver");
        assertEquals("ProvideDbParametersView", fx(ST_Caplink::determineNextScene));
        ST_Caplink.getTheProps().setProperty("javax.persistence.jdbc.driver", driver);
        RegistryHelper.getInstance().setBooleanValue("initialSetupDone", true);
    }
}
