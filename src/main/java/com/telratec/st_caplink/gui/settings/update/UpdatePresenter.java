/*
 * Shows the state of an update download by binding labels and the progress bar to properties of
 * the UpdateManager singleton, so the view follows changes without polling. cancelDownload stops
 * the download and returns to the main menu.
 */
package com.telratec.st_caplink.gui.settings.update;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.utils.UpdateManager;

import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class UpdatePresenter implements Presenter {
    
    public static final String SCENE_NAME = "UpdateView";

    @FXML
    private Label lblCurrentVersion;

    @FXML
    private Label lblLatestVersion;

    @FXML
    private ProgressBar progressBar;
    
    @FXML
    private Label lblStatus;
    
    @FXML
    private ResourceBundle resources;

    @FXML
    public void initialize() {
        UpdateManager updateManager = UpdateManager.getInstance();
        lblCurrentVersion.setText(updateManager.getCurrentVersion());
        // Bound rather than set once, unlike the current version, so a latest version learned
        // later still appears.
        lblLatestVersion.textProperty().bind(updateManager.latestVersionProperty());
        // Progress also drives lblStatus below: any value above 0 switches from the preparing text
        // to the downloading text. Both texts come from the bundle keys downloading and preparing,
        // with English fallbacks when the bundle or key is missing, and are looked up only once
        // here.
        progressBar.progressProperty().bind(updateManager.downloadProgressProperty());
        
        // Setze den Status-Text basierend auf dem Download-Fortschritt
        lblStatus.textProperty().bind(
            Bindings
                .when(updateManager.downloadProgressProperty().greaterThan(0))
                .then(resources != null && resources.containsKey("downloading") 
                      ? resources.getString("downloading") 
                      : "Downloading update...")
                .otherwise(resources != null && resources.containsKey("preparing") 
                      ? resources.getString("preparing") 
                      : "Preparing download...")
        );
    }

    @FXML
    public void cancelDownload() {
        // The manager is told to cancel before the view switches to the main menu.
        UpdateManager.getInstance().cancelDownload();
        SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
    }
}
