/*
 * Sets a new password for the user selected in the user-management screen. updateGui reads the
 * selected Users object from the Shiro session, shows its name on userBtn and resets the form. On
 * submit, PasswordPolicy checks the two entries and Shiro's DefaultPasswordService hashes the
 * password. The DAO then stores the hash under the name taken from userBtn, after which the
 * user-management presenter is refreshed and shown again. A policy failure leaves the database
 * untouched, clears both fields, shows the error and puts focus back on the first password field.
 */
package com.telratec.st_caplink.gui.settings.user_management.change_password;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.daofactories.PasswordPolicy;
import com.telratec.st_caplink.daofactories.PasswordsDontMatchException;
import com.telratec.st_caplink.daofactories.PasswordsTooShortException;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.control.UserButton;
import com.telratec.st_caplink.gui.settings.user_management.UserManagementPresenter;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordPresenter implements Presenter {

	private static final transient Logger log = LoggerFactory.getLogger(ChangePasswordPresenter.class);

	public static final String SCENE_NAME = "ChangePasswordView";

	private ResourceBundle resources = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

	@FXML
	UserButton userBtn;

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
		submitBtn.setGraphic(new MDL2IconFont("\uE73E"));

		// Fills the form from the session before the view is first shown, so the selected user
		// must already be stored in the session when this view loads.
		updateGui();

		// Deferred with runLater so the focus request runs after initialize returns, when the
		// field is part of a shown scene.
		Platform.runLater(() -> {
			password.requestFocus();
		});

		resources = SceneFactorySingleton.getInstance().getView(ChangePasswordPresenter.SCENE_NAME).getResourceBundle();
	}

	@FXML
	void passwordEntered() {

		log.info("passwordEntered() called.");

		Platform.runLater(() -> {
			confirmedPassword.requestFocus();
		});

	}

	@FXML
	void confirmedPasswordEntered() {

		log.info("confirmedPasswordEntered() called.");

		Platform.runLater(() -> {
			submitBtn.requestFocus();
		});

		// fire() calls submitBtnClicked at once, so Enter in the confirmation field submits the
		// form; the queued focus change happens afterwards.
		submitBtn.fire();
	}

	@FXML
	void submitBtnClicked(ActionEvent event) {

		// strip() removes leading and trailing whitespace, so a button text of " bob " is saved as
		// "bob".
		String strippedUsername = userBtn.getText().strip();

		try {
			// Throws on a failed check, so hashing and the database update below run only when
			// both entries pass the policy.
			PasswordPolicy.checkPasswords(password.getText(), confirmedPassword.getText());

			PasswordService pws = new DefaultPasswordService();
			// The returned string is Shiro's salted hash format, which can later be checked with
			// the same PasswordService.
			String encryptedPassword = pws.encryptPassword(password.getText());

			// Update DB
			ST_Caplink.getTheDAOFactory().updateUserPassword(strippedUsername, encryptedPassword);

			log.info("New password for user '" + strippedUsername + "' set.");

			// The cast requires the presenter registered for "UserManagementView" to be a
			// UserManagementPresenter; it is refreshed before being shown so the list reflects the
			// change.
			UserManagementPresenter userManagementPresenter = (UserManagementPresenter) SceneFactorySingleton.getInstance()
					.getPresenterForView("UserManagementView");
			userManagementPresenter.updateGui();
			SceneFactorySingleton.getInstance().showInMainView("UserManagementView");

		} catch (PasswordsDontMatchException e) {
			String errorText = resources.getString("passwordPolicy.errorPasswordsDontMatch_text");

			errorLabel.setText(errorText);
			log.warn(errorText);

			// Both fields are cleared, so the user must type the password and its confirmation
			// again.
			password.setText("");
			confirmedPassword.setText("");

			errorLabel.setVisible(true);

			Platform.runLater(() -> {
				password.requestFocus();
			});
		} catch (PasswordsTooShortException e) {
			String errorText = resources.getString("passwordPolicy.errorPasswordTooShort_text");

			errorLabel.setText(errorText);
			log.warn(errorText);

			password.setText("");
			confirmedPassword.setText("");

			errorLabel.setVisible(true);

			Platform.runLater(() -> {
				password.requestFocus();
			});
		}
	}

	@FXML
	void cancelBtnClicked(ActionEvent event) {

		SceneFactorySingleton.getInstance().showInMainView("UserManagementView");
	}

	/**
	 * Requires the session attribute to hold a Users instance. A missing selection makes
	 * getUsername fail. Also clears both password fields and hides an earlier error.
	 */
	public void updateGui() {
		Users user = (Users) SecurityUtils.getSubject().getSession().getAttribute("UserManagement.selectedUser");

		userBtn.setText(user.getUsername());

		log.info("Selected user for password change: " + user.getUsername());

		password.setText("");
		confirmedPassword.setText("");
		errorLabel.setVisible(false);
	}

}
