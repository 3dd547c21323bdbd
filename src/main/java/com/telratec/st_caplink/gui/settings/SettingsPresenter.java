/*
 * Runs the settings menu screen, where each button handler asks the shared scene factory to
 * replace the main view with a named screen. updateGui sets the state of the buttons. When roles
 * are enabled, it enables or disables the gated buttons from the Shiro subject's roles. It also
 * hides the activation entry once the instance is activated. updateGui runs at FXML initialization
 * and again each time an EventUserLoggedOut arrives on the application event bus, which this
 * presenter joins in initialize.
 */
package com.telratec.st_caplink.gui.settings;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.events.EventUserLoggedOut;
import com.telratec.st_caplink.gui.settings.activation.ActivationPresenter;
import com.telratec.st_caplink.gui.workstation.WorkstationPresenter;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.apache.shiro.SecurityUtils;

/**
 * Presenter for the settings view.
 */
public class SettingsPresenter implements Presenter {

    public static final String SCENE_NAME = "SettingsView";

    @FXML
    private Label appNameLabel;

    @FXML
    private Button languageBtn;

    @FXML
    private Button interfacesBtn;

    @FXML
    private Button userManagementBtn;

    @FXML
    private Button resultStorageBtn;

    @FXML
    private Label languageLabel;

    @FXML
    private Label interfacesLabel;

    @FXML
    private Label userManagementLabel_text;

    @FXML
    private Label resultStorageLabel;

    @FXML
    private Button activationBtn;

    @FXML
    private Label activationLabel;

    @FXML
    private Button mainMenuBtn;

    /**
     * Shared application bus; the presenter only receives logout events after it registers itself
     * on this bus in initialize.
     */
    EventBus eventBus = ST_Caplink.getEventBus();

    @FXML
    public void initialize() {
        // Guava delivers events only to registered objects, so without this call
        // userLoggedOutEvent would never run.
        eventBus.register(this);
        mainMenuBtn.setGraphic(new MDL2IconFont("\uE72B"));
        // Applies the role and activation state as it is at load time; later changes arrive
        // through the logout event.
        updateGui();
    }

    @FXML
    void activationBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView(ActivationPresenter.SCENE_NAME);
    }

    @FXML
    void interfacesBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("InterfacesView");
    }

    @FXML
    void languageBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("LanguageView");
    }

    @FXML
    void mainMenuBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
    }

    @FXML
    void resultStorageBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("DatabaseSettingsView");
    }

    @FXML
    void userManagementBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("UserManagementView");
    }

    /**
     * Refreshes the workstation presenter before its view is shown, so it does not show stale
     * state; the cast requires the factory to map WorkstationView to a WorkstationPresenter.
     */
    @FXML
    void workstationBtnClicked(ActionEvent event) {
        ((WorkstationPresenter) SceneFactorySingleton.getInstance().getPresenterForView("WorkstationView")).updateGui();
        SceneFactorySingleton.getInstance().showInMainView("WorkstationView");
    }

    /**
     * With roles disabled, the four role-gated buttons are not touched. With roles enabled, each
     * button is disabled when the subject lacks the matching role name. For example, a subject
     * holding only USER_MANAGER gets userManagementBtn enabled, while interfacesBtn and
     * resultStorageBtn are disabled.
     */
    public void updateGui() {
        if(ST_Caplink.areRolesEnabled()) {
            languageBtn.setDisable(false);
            interfacesBtn.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.INTERFACE_MANAGER.toString()));
            userManagementBtn.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.USER_MANAGER.toString()));
            resultStorageBtn.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.STORAGE_MANAGER.toString()));
        }
        // The button and its label are both driven by the same flag, so they appear together only
        // while the instance is not activated.
        activationBtn.setVisible(!ST_Caplink.getIsActivatedInstance());
        activationLabel.setVisible(!ST_Caplink.getIsActivatedInstance());
    }

    /**
     * Re-evaluates roles and activation after a logout, so the buttons match the subject as it now
     * stands.
     */
    @Subscribe
    public void userLoggedOutEvent(EventUserLoggedOut eventUserLoggedOut) {
        updateGui();
    }
}
