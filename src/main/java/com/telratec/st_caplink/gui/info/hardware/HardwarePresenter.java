/*
 * Controller for the hardware screen. It lists the device plugin names reported by the plugin
 * manager singleton and has a back button that returns to the information screen.
 */
package com.telratec.st_caplink.gui.info.hardware;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.info.InformationPresenter;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;

import jfxtras.styles.jmetro.MDL2IconFont;

public class HardwarePresenter implements Presenter {
    public static final String SCENE_NAME = "HardwareView";

    @FXML
    private Button btnBack;

    @FXML
    ListView<String> lstSupportedDevices;

    @FXML
    public void initialize() {
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));
        // Names are appended, not replaced, so any further call to initialize adds the whole list
        // again.
        lstSupportedDevices.getItems().addAll(DevicePluginManagerSingleton.getInstance().getDevicePluginNames());
    }

    @FXML
    void backBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView(InformationPresenter.SCENE_NAME);
    }
}
