/*
 * Controller for the workstation settings screen: it gives the back button an icon and returns to
 * the settings view when that button is clicked. Its bundle field is read from the UpdateView
 * entry when the presenter is constructed.
 */
package com.telratec.st_caplink.gui.settings.workstation;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import jfxtras.styles.jmetro.MDL2IconFont;

public class WorkstationSettingsPresenter  implements Presenter {

    public static final String SCENE_NAME = "WorkstationView";

    ResourceBundle translation = SceneFactorySingleton.getInstance().getView("UpdateView").getResourceBundle();

    @FXML
    private Button btnBack;

    @FXML
    public void initialize() {
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));
    }

    @FXML
    void backBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView("SettingsView");
    }
}
