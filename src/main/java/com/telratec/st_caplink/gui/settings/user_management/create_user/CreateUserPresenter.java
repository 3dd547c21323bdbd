/*
 * Form for adding a new user account. On submit, the name is stripped and rejected if empty or if
 * the DAO already finds a user with it. After that, PasswordPolicy checks the two password entries
 * and Shiro hashes the password. A new Users object with the stripped name, the hash and an empty
 * salt is passed to the DAO, the user-management presenter is refreshed and its view shown. Each
 * rejection clears the form, writes the reason to errorLabel and the log, and returns early. After
 * an empty-name error, a focus listener on the username field hides that message again.
 */
package com.telratec.st_caplink.gui.settings.user_management.create_user;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.daofactories.PasswordPolicy;
import com.telratec.st_caplink.daofactories.PasswordsDontMatchException;
import com.telratec.st_caplink.daofactories.PasswordsTooShortException;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.settings.user_management.UserManagementPresenter;

import java.util.Formatter;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateUserPresenter implements Presenter {

	private static final transient Logger log = LoggerFactory.getLogger(CreateUserPresenter.class);

	public static final String SCENE_NAME = "CreateUserView";

	/**
	 * Final and read when the presenter is constructed, so the scene factory must already know
	 * CreateUserView at that moment.
	 */
	private final ResourceBundle resources = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

	@FXML
	private TextField username;

	@FXML
	private PasswordField password;

	@FXML
	private PasswordField confirmedPassword;

	@FXML
	private Label errorLabel;

	@FXML
	private Button submitBtn;

	@FXML
	private Button cancelBtn;

	@FXML
	public void initialize() {
		cancelBtn.setGraphic(new MDL2IconFont("\uE72B"));

		username.setText("");
		password.setText("");
		confirmedPassword.setText("");

		Platform.runLater(() -> {
			username.requestFocus();
		});
	}

	/**
	 * The listener fires on every focus change of the username field and ignores the new value, so
	 * the error is hidden whether the field gains or loses focus.
	 */
	private final ChangeListener<Boolean> usernameFocusListener = (observable, oldValue, newValue) -> usernameGainedFocus(newValue);

	private void usernameGainedFocus(Boolean newValue) {
		log.info("usernameGainedFocus() called.");

		if (errorLabel.isVisible()) {
			errorLabel.setVisible(false);
		}
	}

	@FXML
	void usernameEntered() {

		log.info("usernameEntered() called.");

		password.requestFocus();
	}

	@FXML
	void passwordEntered() {

		log.info("passwordEntered() called.");

		confirmedPassword.requestFocus();
	}

	@FXML
	void confirmedPasswordEntered() {

		log.info("confirmedPasswordEntered() called.");

		// Only moves focus; unlike the change-password form, Enter in this field does not submit.
		submitBtn.requestFocus();
	}

	@FXML
	void submitBtnClicked(ActionEvent event) {

		String strippedUsername = username.getText().strip();

		// A name made only of spaces strips to "" and is rejected here, before any database
		// lookup.
		if (strippedUsername.isEmpty()) {

			username.setText("");
			password.setText("");
			confirmedPassword.setText("");

			errorLabel.setText(resources.getString("createUserScene.errorUsernameEmpty_text"));
			log.warn(resources.getString("createUserScene.errorUsernameEmpty_text"));

			errorLabel.setVisible(true);

			// The listener hides the error once the user returns to the username field. It is
			// added once, however often the name is left empty.
			username.focusedProperty().removeListener(usernameFocusListener);
			username.focusedProperty().addListener(usernameFocusListener);

			return;
		}

		// Check if there is already an account with that username
		if (checkIfUserAlreadyExists(strippedUsername)) {
			username.setText("");
			password.setText("");
			confirmedPassword.setText("");

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb, Locale.ENGLISH);

			// The bundle text is used as a format pattern that receives the stripped name as its
			// only argument, formatted with the English locale.
			formatter.format(resources.getString("createUserScene.errorUserExists_text"), strippedUsername);
			formatter.close();

			errorLabel.setText(sb.toString());
			log.warn(sb.toString());

			errorLabel.setVisible(true);
			return;
		}

		try {
			PasswordPolicy.checkPasswords(password.getText(), confirmedPassword.getText());

			PasswordService pws = new DefaultPasswordService();
			String encryptedPassword = pws.encryptPassword(password.getText());

			Users tempUser = new Users();
			tempUser.setUsername(strippedUsername);
			tempUser.setPassword(encryptedPassword);
			// The salt column gets an empty string, since the hash string from encryptPassword is
			// stored as the whole password value.
			tempUser.setPassword_salt("");

			// Only the two policy exceptions are caught below; any exception thrown by createUser
			// leaves this method.
			ST_Caplink.getTheDAOFactory().createUser(tempUser);

			UserManagementPresenter userManagementPresenter = (UserManagementPresenter) SceneFactorySingleton.getInstance()
					.getPresenterForView("UserManagementView");
			userManagementPresenter.updateGui();

			// Clears the entered values before leaving, so the form starts empty when the view is
			// shown again.
			username.setText("");
			password.setText("");
			confirmedPassword.setText("");

			SceneFactorySingleton.getInstance().showInMainView("UserManagementView");
		} catch (PasswordsDontMatchException e) {
			String errorText = resources.getString("passwordPolicy.errorPasswordsDontMatch_text");

			errorLabel.setText(errorText);
			log.warn(errorText);

			password.setText("");
			confirmedPassword.setText("");

			errorLabel.setVisible(true);
			// Focus is requested directly here, not through runLater as in the change-password
			// form.
			password.requestFocus();
		} catch (PasswordsTooShortException e) {
			String errorText = resources.getString("passwordPolicy.errorPasswordTooShort_text");

			errorLabel.setText(errorText);
			log.warn(errorText);

			password.setText("");
			confirmedPassword.setText("");

			errorLabel.setVisible(true);
			password.requestFocus();
		}
	}

	/**
	 * Returns true when the DAO lookup returns any object for the name, false when it returns
	 * null.
	 */
	private boolean checkIfUserAlreadyExists(String aUsername) {
		return null != ST_Caplink.getTheDAOFactory().findUserByName(aUsername);
	}

	@FXML
	void cancelBtnClicked(ActionEvent event) {

		SceneFactorySingleton.getInstance().showInMainView("UserManagementView");
	}
}
