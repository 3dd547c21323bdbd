/*
 * Drives the settings screens through AppDriver helpers on one application started once, checking
 * what each action shows and what it stores in ST_Caplink's properties, the DAO or the device
 * plugin. The helpers wrap repeated steps: openSettings always begins from the main menu,
 * createUser and selectUser act on the user management screen, and deviceTab, choose and
 * configPresenter reach the first device's interface tab and the config view of the interface last
 * chosen. Some checks build a fresh view or presenter to show that a stored setting is read back
 * when a screen opens again.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.communication.InterProcessPipe;
import com.telratec.st_caplink.communication.TCP_IPCom;
import com.telratec.st_caplink.gui.settings.interfaces.DeviceInterfacesTemplatePresenter;
import com.telratec.st_caplink.gui.settings.interfaces.DeviceInterfacesTemplateView;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.utils.UpdateManager;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import simulated.update.UpdateServer;

/**
 * Tests run in name order because later ones find the state left by earlier ones. One example: e
 * switches the language back to English so the English texts checked in f and g still apply.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    @BeforeClass
    public static void startAndOpenTheSettings() throws Exception {
        startToMainMenu();
    }

    /**
     * Starting from the main menu makes each test open the settings the same way, whichever screen
     * the previous test left behind.
     */
    static void openSettings() throws Exception {
        show("MainMenuView");
        fire("MainMenuView", "settingsBtn");
        assertEquals("SettingsView", showing());
    }

    /**
     * A fresh Shiro Subject is built for each check, so trying a password does not change who is
     * logged in to the application. Any exception from login counts as a failed login.
     */
    static boolean logsIn(String user, String password) {
        Subject subject = new Subject.Builder().buildSubject();
        try {
            subject.login(new UsernamePasswordToken(user, password));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static Label error(String view) {
        return field(presenter(view), "errorLabel");
    }

    /**
     * Opens the create form from user management and submits it. When a submit is refused, the
     * form's errorLabel holds the reason.
     */
    static void createUser(String name, String password, String confirmed) throws Exception {
        fire("UserManagementView", "newBtn");
        type("CreateUserView", "username", name);
        type("CreateUserView", "password", password);
        type("CreateUserView", "confirmedPassword", confirmed);
        fire("CreateUserView", "submitBtn");
    }

    static void selectUser(String name) throws Exception {
        fx(() -> {
            ListView<Users> users = field(presenter("UserManagementView"), "userList");
            users.getSelectionModel().select(users.getItems().stream().filter(u -> u.getUsername().equals(name)).findFirst().orElse(null));
            return null;
        });
    }

    @Test
    public void a_settingsHideActivationDuringTheTrialAndFollowTheRoles() throws Exception {
        openSettings();
        Object settings = presenter("SettingsView");
        // Admin in the trial sees no activation button, but user management and interfaces are
        // enabled.
        assertFalse(((Node) field(settings, "activationBtn")).isVisible());
        assertFalse(((Node) field(settings, "userManagementBtn")).isDisable());
        assertFalse(((Node) field(settings, "interfacesBtn")).isDisable());
    }

    @Test
    public void b_usersAreCreatedGetPasswordsAndRolesAndAreDeleted() throws Exception {
        openSettings();
        fire("SettingsView", "userManagementBtn");
        assertEquals("UserManagementView", showing());

        // Each attempt breaks one rule, in the order the form reports them: an empty name, an
        // existing name, a password that is too short, and passwords that differ. Only the valid
        // attempt returns to user management, and only then can the new user log in.
        createUser("", "abc", "abc");
        assertEquals("Please enter a user name.", error("CreateUserView").getText());
        createUser("Admin", "abc", "abc");
        assertEquals("The user Admin already exists.", error("CreateUserView").getText());
        createUser("tester", "ab", "ab");
        assertEquals("The password is too short.", error("CreateUserView").getText());
        createUser("tester", "abcd", "abce");
        assertEquals("The passwords do not match.", error("CreateUserView").getText());
        createUser("tester", "abcd", "abcd");
        assertEquals("UserManagementView", showing());
        assertTrue(logsIn("tester", "abcd"));

        // the password
        selectUser("tester");
        // The password is changed for the selected user, after which only the new password logs
        // in.
        fire("UserManagementView", "passwordBtn");
        assertEquals("ChangePasswordView", showing());
        type("ChangePasswordView", "password", "wxyz");
        type("ChangePasswordView", "confirmedPassword", "wxyz");
        fire("ChangePasswordView", "submitBtn");
        assertEquals("UserManagementView", showing());
        assertTrue(logsIn("tester", "wxyz"));
        assertFalse(logsIn("tester", "abcd"));

        // each role is granted and revoked
        selectUser("tester");
        // A new user starts with no roles, so firing each of the eleven boxes once grants one role
        // each, 11 in total. Firing singleTestCheckbox a second time revokes SINGLE_TESTER.
        String[] boxes = {"singleTestCheckbox", "modifySingleTestCheckbox", "selectTestplanByIDCheckbox",
                "selectTestplanManuallyCheckbox", "modifyTestplanCheckbox", "dummyTestCheckbox", "configWorkstationCheckbox",
                "configUserManagementCheckbox", "configStorageCheckbox", "configInterfacesCheckbox", "exitAppCheckbox"};
        for (String box : boxes) {
            fireIn(presenter("UserManagementView"), box);
        }
        assertEquals(11, ST_Caplink.getTheDAOFactory().findUserByName("tester").getRoles().size());
        fireIn(presenter("UserManagementView"), "singleTestCheckbox");
        assertTrue(ST_Caplink.getTheDAOFactory().findUserByName("tester").getRoles().stream()
                .noneMatch(r -> r.getRole_name().equals("SINGLE_TESTER")));

        // Admin and the logged-in user keep their roles
        selectUser("Admin");
        // With Admin selected, the role boxes and the delete button are disabled.
        assertTrue(((Node) field(presenter("UserManagementView"), "singleTestCheckbox")).isDisable());
        assertTrue(((Node) field(presenter("UserManagementView"), "deleteBtn")).isDisable());

        // deleted after the confirmation
        selectUser("tester");
        // "X" declines the confirmation and the user is kept. "✓" confirms, and then the user is
        // gone.
        fire("UserManagementView", "deleteBtn");
        answer("X");
        assertNotNull(ST_Caplink.getTheDAOFactory().findUserByName("tester"));
        fire("UserManagementView", "deleteBtn");
        answer("✓");
        assertNull(ST_Caplink.getTheDAOFactory().findUserByName("tester"));
        // the reloaded list has no selection, so nothing that needs a user can be used
        assertTrue(((Node) field(presenter("UserManagementView"), "deleteBtn")).isDisable());
        // The role boxes are disabled as well once no user is selected.
        assertTrue(((Node) field(presenter("UserManagementView"), "exitAppCheckbox")).isDisable());
    }

    /**
     * Takes the first device tab from the interfaces presenter's list of template views.
     */
    static DeviceInterfacesTemplatePresenter deviceTab() {
        Object interfaces = presenter("InterfacesView");
        java.util.List<DeviceInterfacesTemplateView> views = field(interfaces, "deviceInterfacesTemplateViews");
        return (DeviceInterfacesTemplatePresenter) views.get(0).getPresenter();
    }

    /**
     * The interface is matched by its toString text. get() throws NoSuchElementException when no
     * offered interface has that text. Setting the value swaps in that interface's config view,
     * which callers read afterwards with configPresenter.
     */
    static void choose(String interfaceName) throws Exception {
        fx(() -> {
            ComboBox<com.telratec.st_caplink.communication.DeviceInterface> box = field(deviceTab(), "cmbAvailableInterfaces");
            box.setValue(box.getItems().stream().filter(i -> i.toString().equals(interfaceName)).findFirst().get());
            return null;
        });
        settle();
    }

    /**
     * The last entry in configViews is the view added for the latest choice.
     */
    static Object configPresenter() {
        VBox container = field(deviceTab(), "container");
        java.util.List<com.airhacks.afterburner.views.FXMLView> views = field(deviceTab(), "configViews");
        return views.get(views.size() - 1).getPresenter();
    }

    @Test
    public void c_interfacesAreChosenSavedRestoredAndTestedAgainstTheStandIn() throws Exception {
        openSettings();
        fire("SettingsView", "interfacesBtn");
        assertEquals("InterfacesView", showing());
        // The plugin's interface choice is stored under this property key.
        String key = "pluginProvider.Simulated Meter.com";

        // TCP/IP against the stand-in: the settings reach the plugin at once
        choose("TCP/IP");
        // Port 5031 is set together with the local and the device address fields.
        Object tcp = configPresenter();
        fx(() -> {
            ((javafx.scene.control.TextField) field(tcp, "txtIPDevice")).setText("127.0.0.1");
            ((javafx.scene.control.TextField) field(tcp, "txtPort")).setText("5031");
            ((javafx.scene.control.TextField) field(tcp, "txtIP")).setText("127.0.0.2");
            return null;
        });
        fire("InterfacesView", "btnSave");
        // Saving joins the interface name, the port, the local address and the device address with
        // semicolons. The plugin's selected interface is replaced right away, so it already
        // carries port 5031.
        assertEquals("TCP/IP;5031;127.0.0.2;127.0.0.1", ST_Caplink.getTheProps().getProperty(key));
        TCP_IPCom selected = (TCP_IPCom) DevicePluginManagerSingleton.getInstance().getDevicePluginByName("Simulated Meter").getSelectedInterface();
        assertEquals(5031, selected.getPortNr());

        // The test-connection button must end with "Connected". The debug button sends the text
        // typed in txtDebug, and the reply shows up in the interface's message list.
        fireIn(tcp, "btnTestConnection");
        waitFor(() -> "Connected".equals(((Label) field(tcp, "lblTestNetStatus")).getText()), "the connection");
        fx(() -> {
            ((javafx.scene.control.TextField) field(tcp, "txtDebug")).setText("101");
            return null;
        });
        fireIn(tcp, "btnDebug");
        waitFor(() -> selected.getAllMessages().contains("OK 24"), "the stand-in's reply");
        assertTrue(selected.isConnected());
        // a connect right after a disconnect makes a new connection, which stays
        fx(() -> {
            // A disconnect followed at once by a connect must leave the interface connected, and a
            // message sent afterwards must get its reply on the new connection.
            selected.disconnectToInterface();
            selected.connectToInterface();
            return null;
        });
        settle();
        assertTrue(selected.isConnected());
        selected.sendMessage("PING");
        waitFor(() -> selected.getAllMessages().contains("OK 4"), "the reply on the new connection");

        // an address where nobody listens shows the failure
        fx(() -> {
            ((javafx.scene.control.TextField) field(tcp, "txtIPDevice")).setText("127.0.0.3");
            // The changed device address is saved before testing, so the test connects to it. A
            // failed connect can take long, so the label is polled every 500 ms for up to 40
            // seconds. The assertion after the loop reports the label's last text if "No
            // Connection" never appears.
            return null;
        });
        fire("InterfacesView", "btnSave");
        fireIn(tcp, "btnTestConnection");
        long end = System.currentTimeMillis() + 40000;
        while (!"No Connection".equals(fx(() -> ((Label) field(tcp, "lblTestNetStatus")).getText())) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals("No Connection", fx(() -> ((Label) field(tcp, "lblTestNetStatus")).getText()));

        // the serial tab's auto-detect ends with its result, here that no device was found
        choose("Serial");
        // Auto-detect on the serial tab ends with "No Connection" when no device answers.
        Object serial = configPresenter();
        fireIn(serial, "btnAutoDetect");
        waitFor(() -> "No Connection".equals(((Label) field(serial, "lblTestNetStatus")).getText()), "the end of the search");

        // the pipe choice survives reopening the screen (a new tab reads the stored setting)
        choose("Interprocess Pipe");
        // The pipe setting is stored with an empty field at the end. A newly built tab,
        // initialised for the same plugin, must preselect the pipe from the stored setting without
        // rewriting that property.
        Object pipe = configPresenter();
        fx(() -> {
            ((javafx.scene.control.TextField) field(pipe, "txtInputPipeName")).setText("in");
            ((javafx.scene.control.TextField) field(pipe, "txtOutputPipeName")).setText("out");
            return null;
        });
        fire("InterfacesView", "btnSave");
        assertEquals("Interprocess Pipe;in;out;", ST_Caplink.getTheProps().getProperty(key));
        assertTrue(DevicePluginManagerSingleton.getInstance().getDevicePluginByName("Simulated Meter").getSelectedInterface() instanceof InterProcessPipe);
        String restored = fx(() -> {
            DeviceInterfacesTemplateView view = new DeviceInterfacesTemplateView();
            DeviceInterfacesTemplatePresenter presenter = (DeviceInterfacesTemplatePresenter) view.getPresenter();
            presenter.setTabNameAndInit("Simulated Meter");
            return ((ComboBox<?>) field(presenter, "cmbAvailableInterfaces")).getValue().toString();
        });
        assertEquals("Interprocess Pipe", restored);
        assertEquals("Interprocess Pipe;in;out;", ST_Caplink.getTheProps().getProperty(key));

        // "show steps" off hides the device's tab on the single-test screen
        fx(() -> {
            ((CheckBox) field(deviceTab(), "chbShowSteps")).fire();
            // fire() toggles the box and sends its action, which here turns "show steps" off. With
            // the one device hidden, the single-test screen has no tabs.
            return null;
        });
        show("MainMenuView");
        fire("MainMenuView", "testBySingleStepBtn");
        TabPane tabs = field(presenter("SingleTestView"), "tabPane");
        assertTrue(tabs.getTabs().isEmpty());
    }

    @Test
    public void e_switchingToGermanIsStoredAndOffersTheRestart() throws Exception {
        openSettings();
        fire("SettingsView", "languageBtn");
        assertEquals("LanguageView", showing());
        // No notification is showing before the language is changed.
        assertNull(notificationText());
        fx(() -> {
            ChoiceBox<String> languages = field(presenter("LanguageView"), "chbLang");
            languages.setValue("Deutsch");
            return null;
        });
        // Choosing German offers a restart. "X" declines it, yet the language is already written
        // to the stored properties file.
        assertTrue(notificationText().startsWith("Restart"));
        answer("X");
        assertEquals("de", FirstStartTest.storedProperties().getProperty("currentLanguage"));
        // after the restart the screens come in German
        ResourceBundle german = ResourceBundle.getBundle("com.telratec.st_caplink.gui.main_menu.mainmenu", new Locale("de", "DE"));
        // The German resource bundle supplies the main menu title that is shown after a restart.
        assertEquals("Hauptmenü", german.getString("title"));
        fx(() -> {
            ChoiceBox<String> languages = field(presenter("LanguageView"), "chbLang");
            languages.setValue("English");
            return null;
        });
        // The language is set back to English, and this prompt is declined too, so the tests after
        // this one see English texts.
        answer("X");
    }

    @Test
    public void f_anInvalidBackupFolderIsRefusedAndAutoBackupIsStoredUnderTheNamesReadAtStart() throws Exception {
        // an invalid backup folder is refused
        openSettings();
        // The typed path is not a valid folder. The action event fired on the field is what runs
        // the check, which answers with a notification that the test then confirms.
        fire("SettingsView", "resultStorageBtn");
        assertEquals("DatabaseSettingsView", showing());
        type("DatabaseSettingsView", "txtBackupPath", "no/such/folder");
        fx(() -> {
            ((javafx.scene.control.TextField) field(presenter("DatabaseSettingsView"), "txtBackupPath")).fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        assertEquals("The backup folder is not valid.", notificationText());
        answer("✓");

        // auto-backup is stored under the names read at start, and shown again on the next start
        fx(() -> {
            ((javafx.scene.control.Spinner<Integer>) field(presenter("DatabaseSettingsView"), "spBackupInterval")).getValueFactory().setValue(12);
            // setSelected changes the box without an ActionEvent, so one is fired by hand to run
            // the handler that stores the setting. The stored values are "1" for active and "12"
            // for the interval, and a newly built settings presenter must show both again.
            CheckBox auto = field(presenter("DatabaseSettingsView"), "chbAutoBackup");
            auto.setSelected(true);
            auto.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        assertEquals("1", ST_Caplink.getTheProps().getProperty("autoBackupActive"));
        assertEquals("12", ST_Caplink.getTheProps().getProperty("autoBackupInterval"));
        Object reopened = fx(() -> new com.telratec.st_caplink.gui.settings.select_db.DatabaseSettingsView().getPresenter());
        assertTrue(((CheckBox) field(reopened, "chbAutoBackup")).isSelected());
        assertEquals(12, (int) ((javafx.scene.control.Spinner<Integer>) field(reopened, "spBackupInterval")).getValue());
    }

    @Test
    public void g_theUpdateCheckOffersOnlyANewerVersionAndDownloadsIt() throws Exception {
        // The server reports the running version, so no update may be offered. An absent
        // notification cannot be waited for, so the test sleeps a fixed 2 seconds before checking.
        UpdateServer same = new UpdateServer(0, UpdateManager.getInstance().getCurrentVersion(), 1000);
        ST_Caplink.getTheProps().setProperty("updateJsonUrl", same.url("/update.json"));
        UpdateManager.getInstance().checkForUpdates();
        Thread.sleep(2000);
        assertNull(notificationText());
        same.stop();

        // With the server stopped the check cannot reach it and must fail without any
        // notification.
        UpdateManager.getInstance().checkForUpdates();
        Thread.sleep(2000);
        assertNull(notificationText());

        // A server reporting 9.9.9, which is newer, gets an offer. Confirming it opens the update
        // screen, which downloads from updateDownloadUrl until the progress bar reaches 1.0 and
        // then shows 9.9.9 as the latest version.
        UpdateServer newer = new UpdateServer(0, "9.9.9", 200000);
        ST_Caplink.getTheProps().setProperty("updateJsonUrl", newer.url("/update.json"));
        ST_Caplink.getTheProps().setProperty("updateDownloadUrl", newer.url("/setup.exe"));
        UpdateManager.getInstance().checkForUpdates();
        assertEquals("A new version is available. Install it now?", notificationText());
        answer("✓");
        assertEquals("UpdateView", showing());
        waitFor(() -> ((ProgressBar) field(presenter("UpdateView"), "progressBar")).getProgress() == 1.0, "the download");
        assertEquals("9.9.9", ((Label) field(presenter("UpdateView"), "lblLatestVersion")).getText());
        newer.stop();
    }
}
