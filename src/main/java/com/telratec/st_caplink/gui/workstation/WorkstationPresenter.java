/*
 * Presenter of a screen with back, logout and exit actions. Logout is handed to
 * MainWindowPresenter, exit goes to ST_Caplink.exit, and updateGui sets the exit button by role.
 */
package com.telratec.st_caplink.gui.workstation;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.main_window.MainWindowPresenter;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.apache.shiro.SecurityUtils;

public class WorkstationPresenter implements Presenter {

    public static final String SCENE_NAME = "WorkstationView";

    @FXML private Button exitBtn;
    @FXML private Button backBtn;
    @FXML private Button logoutBtn;

    @FXML
    public void initialize(){

        backBtn.setGraphic(new MDL2IconFont("\uE72B"));

        // Calling updateGui here sets the exit button's state as soon as the FXML fields are
        // injected.
        updateGui();
    }

    public void updateGui(){

        boolean exitBtnDisabledStatus = false;
        // Unlike the test plan menu, this re-enables the button when roles are off: exit is
        // disabled only when roles are on and the subject lacks APP_TERMINATOR.
        exitBtnDisabledStatus = ST_Caplink.areRolesEnabled() &&
                !SecurityUtils.getSubject().hasRole(User_roles.Role.APP_TERMINATOR.toString());

        exitBtn.setDisable(exitBtnDisabledStatus);

    }

    @FXML
    void logout(ActionEvent event) {
        ((MainWindowPresenter) SceneFactorySingleton.getInstance().getPresenterForView("MainWindowView")).logout();
    }

    @FXML
    void back(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
    }

    @FXML
    void exit(ActionEvent event) {
        ST_Caplink.exit();
    }
}
