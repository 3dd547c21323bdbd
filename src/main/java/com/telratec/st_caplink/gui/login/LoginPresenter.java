/*
 * Drives a pick-a-user login screen. updateGui fills a row with one UserButton per user from the
 * DAO factory and hides the name, password and login controls. Clicking a user button records that
 * user and reveals the password entry. The login handler logs out any current subject,
 * authenticates through Shiro and, on success, stores the chosen user in the session and switches
 * to the main menu. A failure shows an error label and an OK button, and okClicked resets the
 * screen for another try.
 */
package com.telratec.st_caplink.gui.login;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.control.UserButton;
import com.telratec.st_caplink.gui.main_menu.MainMenuPresenter;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This presenter coordinates the login process.
 */
public class LoginPresenter implements Presenter {
    public static final String SCENE_NAME = "LoginView";

    private static final transient Logger log = LoggerFactory.getLogger(LoginPresenter.class);

    /**
     * Set only by a user-button click and stored in the session by login; it stays null until some
     * button has been clicked.
     */
    private Users selectedUser;

    @FXML
    private Button loginBtn;

    @FXML
    private Button okBtn;

    @FXML
    private Button exitBtn;

    @FXML
    private Label usernameLabel;

    @FXML
    private Label passwordLabel;

    @FXML
    private Label loginFailedLabel;

    @FXML
    private PasswordField passwordField;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private HBox hBox;

    @FXML
    public void initialize() {
        updateGui();
    }

    /**
     * This method handles the login button.
     * It uses the previously provided username and password to log in the user and if successful, proceeds to the main menu view.
     *
     * @param event The JavaFX ActionEvent.
     */
    @FXML
    protected void login(ActionEvent event) {
        // The username is read from the label a user-button click filled, not from a text field,
        // so a user has to be picked first.
        UsernamePasswordToken tempToken = new UsernamePasswordToken(usernameLabel.getText(), passwordField.getText());

        try {
            // The earlier subject is logged out and its session stopped first, so the new login
            // does not run inside the previous user's session.
            ensureUserIsLoggedOut();
            log.info("Trying to log in '" + usernameLabel.getText() + "' ...");
            SecurityUtils.getSubject().login(tempToken);
            // Shiro timeouts are in milliseconds, and Long.MAX_VALUE keeps the session from
            // expiring while the application runs.
            SecurityUtils.getSubject().getSession().setTimeout(Long.MAX_VALUE);

            log.info("User '" + usernameLabel.getText() + "' logged in successfully.");
            // Stores a Users object, as SetAdminPasswordPresenter does.
            SecurityUtils.getSubject().getSession().setAttribute("currentUser", selectedUser);

            SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
            MainMenuPresenter mainMenuPresenter = (MainMenuPresenter) SceneFactorySingleton.getInstance().getPresenterForView("MainMenuView");
            mainMenuPresenter.updateGui();

            loginFailedLabel.setVisible(false);
            okBtn.setVisible(false);
        } catch (UnknownAccountException uae) {
            log.error("Username Not Found!", uae);
            loginFailedLabel.setVisible(true);
            okBtn.setVisible(true);
            okBtn.requestFocus();
        } catch (IncorrectCredentialsException ice) {
            log.error("Invalid Credentials!", ice);

            log.info("Login failed for user '" + usernameLabel.getText() + "'.");
            loginFailedLabel.setVisible(true);
            okBtn.setVisible(true);
            okBtn.requestFocus();
        } catch (LockedAccountException lae) {
            // A locked account is only logged; the screen shows no error label or OK button for
            // it.
            log.error("Your Account is Locked!", lae);
        } catch (AuthenticationException ae) {
            // Catches every other authentication failure. It must stay below the subclass catches,
            // because Java rejects a subclass catch placed after its superclass.
            log.info("Login failed for user '" + usernameLabel.getText() + "'.");
            loginFailedLabel.setVisible(true);
            okBtn.setVisible(true);
            okBtn.requestFocus();
        }
    }

    /**
     * This method handles the login OK button.
     *
     * @param event The JavaFX ActionEvent.
     */
    @FXML
    void okClicked(ActionEvent event) {
        log.info("Okay clicked!!!");
        // Clears the failed state: the password is emptied and re-enabled, and the login button is
        // shown again.
        loginFailedLabel.setVisible(false);
        passwordField.setDisable(false);
        passwordField.setText("");
        passwordField.requestFocus();
        loginBtn.setVisible(true);
        okBtn.setVisible(false);
    }

    /**
     * This method handles the exit application button.
     *
     * @param event The JavaFX ActionEvent.
     */
    @FXML
    void exit(ActionEvent event) {
        ST_Caplink.exit();
    }

    /**
     * Rebuilds the user row from the current user list. It hides the name, password and login
     * controls until a user is clicked, and clears the password.
     */
    public void updateGui() {
        usernameLabel.setVisible(false);
        passwordField.setVisible(false);
        passwordField.setText("");
        loginBtn.setVisible(false);
        List<UserButton> buttonList = getUserButtonList();
        // Clearing first keeps repeated calls from adding a second copy of every button.
        hBox.getChildren().clear();
        hBox.getChildren().addAll(buttonList);
        hBox.setAlignment(Pos.CENTER);
    }

    private List<UserButton> getUserButtonList() {
        List<UserButton> tempUserButtonList = new ArrayList<>();
        // An empty user list leaves the row empty, so nobody can start a login from this screen.
        List<Users> userList = ST_Caplink.getTheDAOFactory().getUserList();

        for (Users user : userList) {
            tempUserButtonList.add(createUserButton(user));
        }

        return tempUserButtonList;
    }

    private UserButton createUserButton(Users aUser) {
        UserButton tempButton = new UserButton(aUser);
        tempButton.setOnAction(event -> {
            // The instanceof check guards the cast; for any other source, the previous selection
            // and label text stay unchanged.
            Object o = event.getSource();

            if (o instanceof UserButton) {
                selectedUser = ((UserButton) o).getUser();
                usernameLabel.setText(selectedUser.getUsername());
            }

            // Shows the password entry for the picked user and hides any leftover failure message.
            usernameLabel.setVisible(true);
            passwordField.setText("");
            passwordField.setVisible(true);
            loginBtn.setVisible(true);
            passwordField.requestFocus();
            loginFailedLabel.setVisible(false);
            okBtn.setVisible(false);
        });
        return tempButton;
    }

    /**
     * Logs out the current subject and stops its session if one exists. getSession(false) avoids
     * creating a session just to stop it, and any exception is swallowed so login still proceeds.
     */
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
