package com.telratec.st_caplink.gui.login;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.daofactories.PasswordPolicy;
import com.telratec.st_caplink.daofactories.PasswordsDontMatchException;
import com.telratec.st_caplink.daofactories.PasswordsTooShortException;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.control.UserButton;
import com.telratec.st_caplink.gui.main_menu.MainMenuPresenter;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the password of the "Admin" account, logs it in and opens the main menu.
 */
public class SetAdminPasswordPresenter implements Presenter {
    public static final String SCENE_NAME = "SetAdminPasswordView";
    public static final String ADMIN_PASSWORD_SALT = "AdminPasswordSalt";
    public static final String ADMIN_PASSWORD_HASH = "AdminPasswordHash";
    public static final int NUMBER_OF_HASH_ITERATIONS = 10;

    private static final transient Logger log = LoggerFactory.getLogger(SetAdminPasswordPresenter.class);

    /**
     * Read at construction from SceneFactorySingleton; submit takes its error texts from this
     * bundle.
     */
    private final ResourceBundle resources = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

    @FXML
    private Button submitBtn;

    @FXML
    private Button okBtn;

    @FXML
    private UserButton adminBtn;

    @FXML
    private Button exitBtn;

    @FXML
    private Label errorLabel;

    @FXML
    private PasswordField passwordField;

    @FXML
    private PasswordField confirmedPasswordField;

    @FXML
    public void initialize() {
        // Deferred because a node can't take focus before its scene is shown; a direct call inside
        // initialize would have no effect.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                passwordField.requestFocus();
            }
        });
    }

    /**
     * This method handles the exit application button.
     *
     * @param event The JavaFX ActionEvent.
     */
    @FXML
    void exit(ActionEvent event) {
        log.info("Exit called!!!");
        ST_Caplink.exit();
    }

    /**
     * This method handles the password entered event. It just jumps into the confirmed password field.
     *
     * @param event The JavaFX ActionEvent.
     */
    @FXML
    protected void passwordEntered(ActionEvent event) {
        log.info("Password entered called!!!");
        confirmedPasswordField.requestFocus();
    }

    /**
     * This method handles the admin button. It just jumps into the password field.
     *
     * @param event The JavaFX ActionEvent.
     */
    @FXML
    void adminClicked(ActionEvent event) {
        passwordField.requestFocus();
    }

    /**
     * This method handles the OK button.
     *
     * @param event The JavaFX ActionEvent.
     */
    @FXML
    void okClicked(ActionEvent event) {
        // Undoes the lock-out set by a failed submit: it re-enables and clears both fields and
        // hides the error.
        log.info("Okay clicked!!!");
        passwordField.setDisable(false);
        passwordField.setText("");
        confirmedPasswordField.setDisable(false);
        confirmedPasswordField.setText("");
        passwordField.requestFocus();
        errorLabel.setVisible(false);
        okBtn.setVisible(false);
        submitBtn.setDisable(false);
    }

    /**
     * This method processes the password change.
     *
     * @param event The JavaFX ActionEvent.
     */
    @FXML
    void submit(ActionEvent event) {
        // PasswordPolicy throws on mismatched or too-short input, and nothing is stored in that
        // case.
        try {
            // Check the passwords for equality and length.
            PasswordPolicy.checkPasswords(passwordField.getText(), confirmedPasswordField.getText());

            try {
                PasswordService pws = new DefaultPasswordService();
                // The result embeds its own salt and iteration count, so no separate salt is kept.
                String encryptedPassword = pws.encryptPassword(passwordField.getText());

                Users tempUser = new Users();
                // Must match the name used in the login token and the session attribute below.
                tempUser.setUsername("Admin");
                tempUser.setPassword(encryptedPassword);
                tempUser.setPassword_salt("");

                // With roles enabled, the admin gets every Role value, and each entry links back
                // to the user.
                if (ST_Caplink.areRolesEnabled()) {
                    // We add all roles to the user...
                    for (User_roles.Role role : User_roles.Role.values()) {
                        User_roles tempRole = new User_roles();
                        tempRole.setTheUser(tempUser);
                        tempRole.setRole_name(role.toString());
                        tempUser.getRoles().add(tempRole);
                    }
                }
                ST_Caplink.getTheDAOFactory().createUser(tempUser);

                // Short pause before logging in.
                Thread.sleep(500);

                // Try login.
                UsernamePasswordToken tempToken = new UsernamePasswordToken("Admin", passwordField.getText());
                // Logs in with the same plain password that was just hashed and stored.
                SecurityUtils.getSubject().login(tempToken);
                log.info("Login status authenticated: " + SecurityUtils.getSubject().isAuthenticated());

                // Init security manager.
                ST_Caplink.initSecurityManager();

                // The same session timeout and user object as LoginPresenter stores.
                SecurityUtils.getSubject().getSession().setTimeout(Long.MAX_VALUE);
                SecurityUtils.getSubject().getSession().setAttribute("currentUser", tempUser);

                // Update the main menu and show it.
                MainMenuPresenter mainMenuPresenter = (MainMenuPresenter) SceneFactorySingleton.getInstance().getPresenterForView("MainMenuView");
                // The menu is refreshed before it is shown, so it appears already updated.
                mainMenuPresenter.updateGui();
                SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
            } catch (Exception ae) {
                // Catches InterruptedException from the sleep and login failures alike. They are
                // only logged, and the screen stays as it is.
                log.error("FATAL: Couldn't set Admin password! - " + ae.getMessage());
            }
        } catch (PasswordsDontMatchException e1) {
            // Write an error message and disable the submit button and set the OK button visible and make it default button.
            String errorText = resources.getString("passwordPolicy.errorPasswordsDontMatch_text");
            // The inputs stay disabled until OK is clicked, and okClicked reverses this.
            errorLabel.setText(errorText);
            submitBtn.setDisable(true);
            passwordField.setDisable(true);
            confirmedPasswordField.setDisable(true);
            errorLabel.setVisible(true);
            okBtn.setVisible(true);
            okBtn.setDefaultButton(true);
            okBtn.requestFocus();
        } catch (PasswordsTooShortException e1) {
            // Write an error message and disable the submit button and set the OK button visible and make it default button.
            String errorText = resources.getString("passwordPolicy.errorPasswordTooShort_text");
            errorLabel.setText(errorText);
            submitBtn.setDisable(true);
            passwordField.setDisable(true);
            confirmedPasswordField.setDisable(true);
            errorLabel.setVisible(true);
            okBtn.setVisible(true);
            okBtn.setDefaultButton(true);
            okBtn.requestFocus();
        }
    }

    private void ensureUserIsLoggedOut() {
        try {
            Subject currentUser = SecurityUtils.getSubject();
            if (currentUser == null) {
                return;
            }

            currentUser.logout();

            Session session = currentUser.getSession(false);
            if (session == null) {
                return;
            }

            session.stop();
        } catch (Exception ignored) {
        }
    }
}
