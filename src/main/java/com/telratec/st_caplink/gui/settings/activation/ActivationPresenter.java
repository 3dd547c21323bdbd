/*
 * Runs the licence activation screen. A typed key is accepted only if it is in the key list
 * fetched from the local database. An accepted key is then stored in the application properties,
 * in the registry and, when a DAO factory exists, in the database. The screen also lets the user
 * start a trial once, recording its start time in the registry. It builds the trial-ended warning,
 * whose actions either return to login or open the shop page and reopen this screen. The back
 * button routes to database setup, admin password setup, login or the main menu, depending on how
 * far setup has got.
 */
package com.telratec.st_caplink.gui.settings.activation;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.ActivatedInstance;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.main_menu.MainMenuPresenter;
import com.telratec.st_caplink.utils.RegistryHelper;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.controlsfx.control.action.Action;

public class ActivationPresenter implements Presenter {

    public static final String SCENE_NAME = "ActivationView";

    @FXML
    TextField txtKey;

    @FXML
    Label lblMsg;

    @FXML
    private Button btnBack;

    @FXML
    private Button btnActivate;

    @FXML
    private Button btnStartTrial;

    // Resource bundle
    ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

    @FXML
    public void initialize() {
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));
        lblMsg.setText(translation.getString("activation.label"));
        btnActivate.setText(translation.getString("activation.activate"));
        // The key field starts empty, so Activate starts disabled; the listener below keeps the
        // two in step from then on.
        btnActivate.setDisable(true);
        btnStartTrial.setText(translation.getString("activation.start_trial"));
        // A missing registry entry reads as the default 0, so any stored timestamp means
        // startTrial has already run; the back button is then made visible so the user has a way
        // to leave.
        if(RegistryHelper.getInstance().getLongValue("trialStartDate", 0L) != 0L) {
            // To prevent the trial from being started twice
            btnStartTrial.setVisible(false);
            btnBack.setVisible(true);
        }

        // Any character enables Activate: typing "A" enables it, and clearing the field disables
        // it again. Whitespace-only text counts as content.
        txtKey.textProperty().addListener((observable, oldValue, newValue) ->
                btnActivate.setDisable(newValue.isEmpty()));
    }

    @FXML
    void startTrial() {
        btnStartTrial.setVisible(false);
        // Stores the start time in epoch milliseconds; this is the value initialize compares
        // against 0.
        RegistryHelper.getInstance().setLongValue("trialStartDate", System.currentTimeMillis());

        SceneFactorySingleton.getInstance().showInfoNotification(translation.getString("activation.trial_started"));
        // The target comes from ST_Caplink.determineNextScene, so it depends on application state
        // after the trial is recorded; the main menu presenter is then refreshed so it reflects
        // the new trial.
        SceneFactorySingleton.getInstance().showInMainView(ST_Caplink.determineNextScene());
        ((MainMenuPresenter)SceneFactorySingleton.getInstance().getPresenterForView("MainMenuView")).updateGui();
    }

    /**
     * The checks must run in this order. findUserByName can only be called once a DAO factory
     * exists, and the current user only matters once the Admin account exists.
     */
    @FXML
    void backBtnClicked(ActionEvent event) {
        // There are 3 options: is there no database connection, is the admin password set or did the user already
        // log in with a valid password. Depending on that we put the user on the matching screen.
        if(ST_Caplink.getTheDAOFactory() == null) {
            SceneFactorySingleton.getInstance().showInMainView("ProvideDbParametersView");
        } else if(null == ST_Caplink.getTheDAOFactory().findUserByName("Admin")) {
            SceneFactorySingleton.getInstance().showInMainView("SetAdminPasswordView");
        } else if(ST_Caplink.getCurrentUser() == null || ST_Caplink.getCurrentUser().isEmpty()) {
            SceneFactorySingleton.getInstance().showInMainView("LoginView");
        } else {
            // The main menu is refreshed after it is shown, so its contents match the current user
            // and activation state.
            SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
            ((MainMenuPresenter)SceneFactorySingleton.getInstance().getPresenterForView("MainMenuView")).updateGui();
        }
    }

    @FXML
    void activate() {
        // A null key list is handled like an unknown key. Matching uses List.contains, so it is an
        // exact, case-sensitive string comparison.
        ArrayList<String> keys = ActivatedInstance.changeToLocalDBAndGetKeys();
        if(keys != null && keys.contains(txtKey.getText())) {
            // Save the license key to both the DB and in the registry.
            ST_Caplink.saveProperty("activation.key", txtKey.getText());
            RegistryHelper.getInstance().saveToRegistry("activation.key", txtKey.getText());
            // Without a DAO factory, the key is kept only in the properties and the registry.
            if(ST_Caplink.getTheDAOFactory() != null) {
                ST_Caplink.getTheDAOFactory().writeKeyToDBIfNotAlreadyOwned(txtKey.getText());
            }
            lblMsg.setText("Activation successful.");
            PauseTransition delay = new PauseTransition( Duration.seconds(1.5));
            // After 1.5 seconds the back button is fired programmatically, so backBtnClicked picks
            // the follow-up screen from the setup state.
            delay.setOnFinished( e -> btnBack.fire());
            delay.play();
            SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
        } else {
            lblMsg.setText("Activation key not found. Please try again.");
        }
    }

    /**
     * Cancel sends the user to the login screen. Confirm opens the shop page in the system browser
     * and returns to this screen so a key can be entered. If browsing fails, the error is only
     * printed and the screen still switches. Both actions close the notification themselves.
     */
    public void showActivationNotification() {
        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
        Action actionCancel = new Action("X", ae -> {
            SceneFactorySingleton.getInstance().showInMainView("LoginView");
            sceneFactorySingleton.hideNotification();
        });

        Action actionConfirm = new Action("\u2713", ae -> {
            try {
                Desktop.getDesktop().browse(new URI("https://www.shop.example/en/operating-software.html"));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
            sceneFactorySingleton.hideNotification();
            sceneFactorySingleton.showInMainView(SCENE_NAME);
        });

        Action[] actions = { actionCancel, actionConfirm};
        sceneFactorySingleton.showWarningNotification(translation.getString("activation.trailEndedNotification"),true, actions);
    }
}
