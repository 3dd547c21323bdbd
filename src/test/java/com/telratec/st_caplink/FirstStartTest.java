/*
 * Walks one first start of the program on an empty machine, with the test methods sharing that
 * single run. Name order is fixed, so each method starts on the screen the one before it left.
 * Only a_ calls start, and the later methods rely on the activation, database, device and admin
 * state built up earlier. storedProperties reads back what the program has written to its
 * properties file. The last two methods stop using the form and open the embedded database at a
 * fixed path, then break its restore and backup on purpose.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.daofactories.DAOFactory;
import com.telratec.st_caplink.utils.DatabaseBackupUtils;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.io.Reader;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.apache.shiro.SecurityUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new machine, from the first screen to the main menu, step by step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {

    /**
     * Reads the file afresh on each call, so asserts see what was written to disk rather than the
     * properties in memory.
     */
    static Properties storedProperties() throws Exception {
        Properties props = new Properties();
        try (Reader reader = new FileReader(ST_Caplink.PROPERTIES_FILE_PATH)) {
            props.load(reader);
        }
        return props;
    }

    @Test
    public void a_activationComesFirstAndRefusesAMadeUpKey() throws Exception {
        assertEquals("ActivationView", start());
        Object activation = presenter("ActivationView");
        assertFalse(((Node) field(activation, "btnBack")).isVisible());
        type("ActivationView", "txtKey", "ABCD-1234-EFGH-5678");
        fire("ActivationView", "btnActivate");
        assertEquals("Activation key not found. Please try again.", ((Label) field(activation, "lblMsg")).getText());
        assertEquals("ActivationView", showing());
        // A refused key must leave the instance unactivated.
        assertFalse(ST_Caplink.getIsActivatedInstance());
    }

    @Test
    public void b_startTrialLeadsToTheDatabaseForm() throws Exception {
        fire("ActivationView", "btnStartTrial");
        assertEquals("ProvideDbParametersView", showing());
        // Starting the trial is what marks the instance activated.
        assertTrue(ST_Caplink.getIsActivatedInstance());
    }

    private void chooseDerby() throws Exception {
        fx(() -> {
            // The explicit ActionEvent reaches the choice box's handler even when the value was
            // already this driver, as after c_, when setValue alone changes nothing.
            ChoiceBox<String> driver = field(presenter("ProvideDbParametersView"), "driverChoiceBox");
            driver.setValue("org.apache.derby.iapi.jdbc.AutoloadedDriver");
            driver.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        type("ProvideDbParametersView", "usernameTextField", "steol");
        type("ProvideDbParametersView", "passwordField", "steol");
    }

    @Test
    public void c_aBadUrlShowsTheConnectionWarning() throws Exception {
        chooseDerby();
        // An unknown JDBC sub-protocol, so the connection fails.
        type("ProvideDbParametersView", "urlTextField", "jdbc:nosuchdatabase:x");
        fire("ProvideDbParametersView", "connectBtn");
        assertTrue(notificationText().startsWith("The database connection failed"));
        assertEquals("ProvideDbParametersView", showing());
        // Answered so that the notification is gone before d_ fills in the form again.
        answer("✓");
    }

    @Test
    public void d_theDerbyFormCreatesAndOpensTheEmbeddedDatabase() throws Exception {
        chooseDerby();
        // under %ProgramData% on Windows; a name without a colon, which Derby opens again, here
        assertEquals("jdbc:derby:null\\Telratec\\ST®EOL\\ST_EOL_DB", fx(() ->
                ((javafx.scene.control.TextField) field(presenter("ProvideDbParametersView"), "urlTextField")).getText()));
        fire("ProvideDbParametersView", "connectBtn");
        assertEquals("SelectDevicesSetupView", showing());
        assertNotNull(ST_Caplink.getTheDAOFactory());
        // The connection is stored only after it succeeds.
        assertEquals("org.apache.derby.iapi.jdbc.AutoloadedDriver", storedProperties().getProperty("javax.persistence.jdbc.driver"));
    }

    @Test
    public void e_theDeviceSelectionListsTheStandInAndStoresTheChoice() throws Exception {
        VBox devices = field(presenter("SelectDevicesSetupView"), "vBoxDevices");
        CheckBox standIn = (CheckBox) devices.getChildren().get(0);
        // Exactly one device is offered.
        assertEquals(1, devices.getChildren().size());
        assertEquals("Simulated Meter", standIn.getText());
        fx(() -> {
            standIn.setSelected(true);
            return null;
        });
        fire("SelectDevicesSetupView", "confirmBtn");
        // The choice is stored under the key pluginProvider.<device name>.showSteps.
        assertEquals("true", storedProperties().getProperty("pluginProvider.Simulated Meter.showSteps"));
        assertEquals("SetAdminPasswordView", showing());
    }

    @Test
    public void f_theAdminPasswordRefusesShortAndUnequalPasswordsThenLogsAdminIn() throws Exception {
        Object setAdmin = presenter("SetAdminPasswordView");
        Label error = field(setAdmin, "errorLabel");
        type("SetAdminPasswordView", "passwordField", "ab");
        type("SetAdminPasswordView", "confirmedPasswordField", "ab");
        fire("SetAdminPasswordView", "submitBtn");
        assertEquals("The password is too short.", error.getText());
        // Each refusal is dismissed with okBtn before the fields are typed again.
        fire("SetAdminPasswordView", "okBtn");
        type("SetAdminPasswordView", "passwordField", "admin123");
        type("SetAdminPasswordView", "confirmedPasswordField", "admin124");
        fire("SetAdminPasswordView", "submitBtn");
        assertEquals("The passwords do not match.", error.getText());
        // Unequal passwords must not create the admin.
        assertNull(ST_Caplink.getTheDAOFactory().findUserByName("Admin"));
        fire("SetAdminPasswordView", "okBtn");
        type("SetAdminPasswordView", "passwordField", "admin123");
        type("SetAdminPasswordView", "confirmedPasswordField", "admin123");
        fire("SetAdminPasswordView", "submitBtn");
        assertEquals("MainMenuView", showing());
        assertEquals("Admin", fx(ST_Caplink::getCurrentUser));
        assertTrue(fx(() -> SecurityUtils.getSubject().getSession().getAttribute("currentUser") instanceof com.telratec.st_caplink.bo.Users));
        // A timeout of Long.MAX_VALUE keeps the admin's session from expiring.
        assertEquals(Long.MAX_VALUE, (long) fx(() -> SecurityUtils.getSubject().getSession().getTimeout()));
    }

    @Test
    public void g_theNextStartOpensTheDatabaseAgainAndTheAdminLogsIn() throws Exception {
        Properties stored = storedProperties();
        DAOFactory running = ST_Caplink.getTheDAOFactory();
        running.closeDBConnection(); // the database is shut down, as at the end of a run
        // With the stored properties set and no factory, determineNextScene has to open the
        // database again itself; assertNotSame proves it built a new factory.
        ST_Caplink.setTheProps(stored);
        ST_Caplink.setTheDAOFactory(null);
        assertEquals("LoginView", fx(ST_Caplink::determineNextScene));
        assertNotSame(running, ST_Caplink.getTheDAOFactory());
        show("LoginView");
        LoginTest.logInAs("Admin", "admin123");
        assertEquals("MainMenuView", showing());
    }

    /**
     * The embedded database's directory on Windows; h_ and i_ put files in its way.
     */
    static final File EMBEDDED = new File("C:\\ProgramData\\Telratec\\ST®EOL\\ST_EOL_DB");

    @Test
    public void h_theEmbeddedButtonOpensTheEmbeddedDatabase() throws Exception {
        // a file where the database belongs: the warning, and the screen stays
        show("SelectDatabaseModeView");
        // A plain file at the database's path makes opening the embedded database fail.
        Files.writeString(EMBEDDED.toPath(), "in the way");
        fire("SelectDatabaseModeView", "embeddedDbBtn");
        assertEquals("The database connection failed", notificationText());
        answer("✓");
        assertEquals("SelectDatabaseModeView", showing());

        Files.delete(EMBEDDED.toPath());
        fire("SelectDatabaseModeView", "embeddedDbBtn");
        assertEquals("SelectDevicesSetupView", showing());
        // The embedded mode stores its own database user, admin, instead of the one typed in the
        // form.
        assertEquals("admin", storedProperties().getProperty("javax.persistence.jdbc.user"));
        // a new schema: no admin yet, but a working database
        assertNull(ST_Caplink.getTheDAOFactory().findUserByName("Admin"));
        assertNotNull(ST_Caplink.getTheDAOFactory().getUserList());
    }

    /** Last: on Linux the embedded database is not opened again after it was closed (README). */
    @Test
    public void i_aFailedRestoreOrBackupOfTheEmbeddedDatabaseLosesNothingAndSaysSo() throws Exception {
        DAOFactory running = ST_Caplink.getTheDAOFactory();
        File corrupt = new File("corrupt.zip");
        Files.writeString(corrupt.toPath(), "not a zip");
        assertFalse(fx(() -> DatabaseBackupUtils.restoreInternalDBBackup(corrupt)));
        // service.properties still being present shows that the failed restore left the existing
        // database in place.
        assertTrue(new File(EMBEDDED, "service.properties").isFile());

        // a database file that cannot be read fails the backup
        ST_Caplink.setTheDAOFactory(running);
        // A link to a missing target gives a directory entry that cannot be read.
        Files.createSymbolicLink(new File(EMBEDDED, "unreadable").toPath(), new File("nowhere").toPath());
        assertFalse(fx(() -> DatabaseBackupUtils.saveInternalDBBackup(new File("backup.zip"))));
    }
}
