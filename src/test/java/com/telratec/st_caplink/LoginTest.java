/*
 * Tests login, logout and role-based menus on one program run brought to the main menu as Admin.
 * @BeforeClass also stores a second user, worker, whose only role is TEST_PLAN_EXECUTOR_BY_ID,
 * straight through the DAO factory. Name order is fixed, and each test starts in the login state
 * the one before it left: b_ logs out, c_ fails, d_ ends as Admin, e_ logs out again, f_ and g_
 * run as worker. logInAs is also used by FirstStartTest.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.control.UserButton;
import com.telratec.st_caplink.testplan.TestPlan;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void startAndAddAWorker() throws Exception {
        startToMainMenu();
        Users worker = new Users();
        worker.setUsername("worker");
        // The password is stored as the hash DefaultPasswordService makes of "secret", with an
        // empty salt.
        worker.setPassword(new DefaultPasswordService().encryptPassword("secret"));
        worker.setPassword_salt("");
        User_roles role = new User_roles();
        // The role's theUser writes the link, and adding the role to the set lets createUser save
        // it with the user through the cascade.
        role.setTheUser(worker);
        role.setRole_name(User_roles.Role.TEST_PLAN_EXECUTOR_BY_ID.toString());
        worker.getRoles().add(role);
        ST_Caplink.getTheDAOFactory().createUser(worker);
    }

    static void logInAs(String user, String password) throws Exception {
        fx(() -> {
            HBox users = field(presenter("LoginView"), "hBox");
            for (Node n : users.getChildren()) {
                // Every button whose text is the name is fired; when no button matches, none is.
                if (((UserButton) n).getText().equals(user)) {
                    ((UserButton) n).fire();
                }
            }
            return null;
        });
        type("LoginView", "passwordField", password);
        fire("LoginView", "loginBtn");
    }

    static void logOut() throws Exception {
        // Logout is reached through a menu handler, so the handler method is called directly.
        call(presenter("MainWindowView"), "logout");
        settle();
    }

    @Test
    public void a_eachEntryOfTheMainMenuOpensItsScreen() throws Exception {
        String[][] entries = {{"testBySingleStepBtn", "SingleTestView"}, {"testByTestplanBtn", "SelectTestPlanView"},
                {"settingsBtn", "SettingsView"}, {"informationBtn", "InformationView"}, {"workstationBtn", "WorkstationView"}};
        for (String[] entry : entries) {
            show("MainMenuView");
            fire("MainMenuView", entry[0]);
            assertEquals(entry[1], showing());
        }
        show("MainMenuView");
        // The results entry has no button field here, so its handler is called.
        call(presenter("MainMenuView"), "resultsClicked");
        assertEquals("ResultsMenuView", showing());
        show("MainMenuView");
    }

    @Test
    public void b_logoutEndsTheLogin() throws Exception {
        logOut();
        assertEquals("LoginView", showing());
        assertFalse(fx(() -> SecurityUtils.getSubject().isAuthenticated()));
        assertNull(fx(ST_Caplink::getCurrentUser));
        assertTrue(((Node) field(presenter("MainWindowView"), "menuIconBtn")).isDisable());
    }

    @Test
    public void c_aWrongPasswordShowsTheMessage() throws Exception {
        logInAs("worker", "wrong");
        assertEquals("LoginView", showing());
        assertTrue(((Node) field(presenter("LoginView"), "loginFailedLabel")).isVisible());
        fire("LoginView", "okBtn");
    }

    @Test
    public void d_theMenuFollowsTheUsersRoles() throws Exception {
        logInAs("worker", "secret");
        assertEquals("MainMenuView", showing());
        assertEquals("worker", fx(ST_Caplink::getCurrentUser));
        // Without the single-step role, worker finds that entry disabled.
        assertTrue(((Node) field(presenter("MainMenuView"), "testBySingleStepBtn")).isDisable());
        logOut();
        logInAs("Admin", "admin123");
        assertFalse(((Node) field(presenter("MainMenuView"), "testBySingleStepBtn")).isDisable());
    }

    @Test
    public void e_theWorkstationsLogoutEndsTheLogin() throws Exception {
        show("MainMenuView");
        fire("MainMenuView", "workstationBtn");
        assertFalse(((Node) field(presenter("WorkstationView"), "exitBtn")).isDisable());
        // Admin is logged in from d_, and its exit button is enabled.
        fire("WorkstationView", "logoutBtn");
        assertEquals("LoginView", showing());
        assertFalse(fx(() -> SecurityUtils.getSubject().isAuthenticated()));
        assertTrue(((Node) field(presenter("MainWindowView"), "menuIconBtn")).isDisable());
    }

    @Test
    public void f_theWorkstationOpenedFromTheSettingsFollowsTheUsersRole() throws Exception {
        logInAs("worker", "secret");
        fire("MainMenuView", "settingsBtn");
        call(presenter("SettingsView"), "workstationBtnClicked");
        assertEquals("WorkstationView", showing());
        // For worker the exit button stays disabled, even when the workstation is opened from the
        // settings.
        assertTrue(((Node) field(presenter("WorkstationView"), "exitBtn")).isDisable());
    }

    @Test
    public void g_theMainWindowKeepsTheUsersCloseButtonAfterARunAndBlocksOnlyForBlockingNotices() throws Exception {
        Node close = field(presenter("MainWindowView"), "closeIcon");
        // worker is still logged in from f_, and the close icon is disabled for that user.
        assertTrue(close.isDisable());
        TestPlan plan = TestPlanRunTest.newPlan("Worker's plan", "W1");
        TestPlanRunTest.instruction(plan, false);
        TestPlanRunTest.openSelectById();
        TestPlanRunTest.scan("W1");
        // Scanning the plan's id shows a notification that must be confirmed before the run goes
        // on.
        answer("✓");
        TestPlanRunTest.waitForTheEnd();
        assertTrue(close.isDisable());
        assertFalse(((Node) field(presenter("MainWindowView"), "menuIconBtn")).isDisable());

        fx(() -> {
            SceneFactorySingleton.getInstance().showWarningNotification("blocking", true);
            return null;
        });
        answer("✓");
        fx(() -> {
            SceneFactorySingleton.getInstance().showInfoNotification("not blocking");
            return null;
        });
        assertEquals("not blocking", notificationText());
        // A notification that is not blocking leaves the content under it enabled.
        assertFalse(fx(() -> notification().getContent().isDisable()));
        answer("✓");
    }
}
