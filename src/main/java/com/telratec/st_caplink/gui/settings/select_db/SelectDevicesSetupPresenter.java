/*
 * Builds one checkbox per registered device plugin during initial setup and, on confirm, saves
 * each plugin's checked state as a property. initialize fills the VBox and the name-to-checkbox
 * map, and confirmBtn_clicked later reads that map. After saving, it records in the registry that
 * initial setup is done. It then opens either the admin password screen or the login screen.
 */
package com.telratec.st_caplink.gui.settings.select_db;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.login.LoginPresenter;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.utils.RegistryHelper;

import java.util.HashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectDevicesSetupPresenter implements Presenter {

    private static final transient Logger log = LoggerFactory.getLogger(SelectDevicesSetupPresenter.class);

    public static final String SCENE_NAME = "SelectDevicesSetupView";

    @FXML
    private VBox vBoxDevices;
    @FXML
    private Button confirmBtn;
    
    /**
     * Keyed by plugin name and filled only by initialize; confirmBtn_clicked writes a property for
     * exactly the plugins that got a checkbox here.
     */
    private final Map<String, CheckBox> deviceCheckBoxMap = new HashMap<>();

    @FXML
    public void initialize() {
        
        // Both are cleared first, so running initialize again rebuilds the list without duplicate
        // checkboxes or stale map entries.
        deviceCheckBoxMap.clear();
        vBoxDevices.getChildren().clear();

        for (String pluginName : DevicePluginManagerSingleton
                .getInstance()
                .getDevicePluginNames()) {

            CheckBox checkBox = new CheckBox(pluginName);
            checkBox.setSelected(false);
            checkBox.setStyle("-fx-font-size: 20px; -fx-text-fill: white;");
            vBoxDevices.getChildren().add(checkBox);
            deviceCheckBoxMap.put(pluginName, checkBox); // Speichere die Checkbox in einer Map

        }
    }

    @FXML
    void confirmBtn_clicked(ActionEvent event) {

        log.info("Confirm clicked in device selection initial setup.");

        // HashMap order is unspecified, so properties are written in no set order, which is
        // harmless because each key stands alone. Example: an unchecked plugin Foo saves
        // pluginProvider.Foo.showSteps as "false".
        for (Map.Entry<String, CheckBox> entry : deviceCheckBoxMap.entrySet()) {
            
            String pluginName = entry.getKey();
            boolean isSelected = entry.getValue().isSelected();

            ST_Caplink.saveProperty("pluginProvider." + pluginName + ".showSteps", String.valueOf(isSelected));

        }

        RegistryHelper.getInstance().saveToRegistry("initialSetupDone", true);

        
        // With no user named Admin yet, its password must be set before anyone can log in;
        // otherwise the login view is shown and its presenter refreshed.
        if(null == ST_Caplink.getTheDAOFactory().findUserByName("Admin"))
        {
            SceneFactorySingleton.getInstance().showInMainView("SetAdminPasswordView");
        }
        else
        {
            SceneFactorySingleton.getInstance().showInMainView("LoginView");
            ((LoginPresenter) SceneFactorySingleton.getInstance().getPresenterForView("LoginView")).updateGui();
        }

    }

}
