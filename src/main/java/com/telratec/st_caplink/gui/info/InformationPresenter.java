/*
 * Controller for the information screen. Once FXML injects its label and buttons, initialize puts
 * an icon on the main-menu button. Each click handler then asks the shared scene factory to swap
 * the main view to another screen (main menu, debug, hardware or software) by that screen's scene
 * name. The exit handler only writes a log line and closes nothing.
 */
package com.telratec.st_caplink.gui.info;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.info.debug.DebugPresenter;
import com.telratec.st_caplink.gui.info.hardware.HardwarePresenter;
import com.telratec.st_caplink.gui.info.software.SoftwarePresenter;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InformationPresenter implements Presenter {
    public static final String SCENE_NAME = "InformationView";

    private static final transient Logger log = LoggerFactory.getLogger(InformationPresenter.class);

    @FXML
    private Label appNameLbl;

    @FXML
    private Button exitBtn;

    @FXML
    private Button softwareBtn;

    @FXML
    private Button hardwareBtn;

    @FXML
    private Button debugBtn;

    @FXML
    private Button mainMenuBtn;

    @FXML
    public void initialize() {
        // An MDL2 icon-font glyph is set as the button's graphic, so the button shows that symbol
        // alongside any text.
        mainMenuBtn.setGraphic(new MDL2IconFont("\uE72B"));
    }

    @FXML
    void exit(ActionEvent event) {
        log.info("Exit clicked.");
    }

    @FXML
    void mainMenuBtnClicked(ActionEvent event) {
        // The main menu is named by a string literal, not a constant, so it must match the name
        // under which the factory knows that view.
        SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
    }

    @FXML
    void debugBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView(DebugPresenter.SCENE_NAME);
    }

    @FXML
    void hardwareBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView(HardwarePresenter.SCENE_NAME);
    }

    @FXML
    void softwareBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView(SoftwarePresenter.SCENE_NAME);
    }
}
