/*
 * Shows the interface settings screen, with one tab per device plugin name from the plugin
 * manager. initialize registers on the event bus first and then builds the tabs, so events posted
 * while each tab initializes already reach this presenter. Saving goes through every tab presenter
 * in the order the tabs were created. A change event saves at once and then enables the save
 * button; a load event disables it.
 */
package com.telratec.st_caplink.gui.settings.interfaces;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsChangedEvent;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsLoadedEvent;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import jfxtras.styles.jmetro.MDL2IconFont;

public class InterfacesPresenter implements Presenter {

    public static final String SCENE_NAME = "InterfacesView";

    @FXML
    TabPane tabPane;

    @FXML
    Button btnSave;

    @FXML
    Button btnBack;

    /**
     * Kept in the same order as the tabs, so saveClicked reaches every tab's presenter.
     */
    List<DeviceInterfacesTemplateView> deviceInterfacesTemplateViews = new ArrayList<>();
    EventBus eventBus = ST_Caplink.getEventBus();

    @FXML
    public void initialize() {

        btnBack.setGraphic(new MDL2IconFont("\uE72B"));

        // This must come before createTabsForDevices. Otherwise the change and load events posted
        // during tab setup would be missed, and the save button state would not be reset.
        eventBus.register(this);
        createTabsForDevices();
    }

    public void createTabsForDevices()
    {
        for (String pluginName : DevicePluginManagerSingleton.getInstance().getDevicePluginNames())
        {
            DeviceInterfacesTemplateView deviceInterfacesTemplateView = new DeviceInterfacesTemplateView();
            DeviceInterfacesTemplatePresenter deviceInterfacesTemplatePresenter = (DeviceInterfacesTemplatePresenter)deviceInterfacesTemplateView.getPresenter();
            deviceInterfacesTemplateViews.add(deviceInterfacesTemplateView);
            // Initialized before being added, so the tab already carries its name and config view
            // when it appears.
            deviceInterfacesTemplatePresenter.setTabNameAndInit(pluginName);
           tabPane.getTabs().add(deviceInterfacesTemplatePresenter.getTab());
        }
    }

    public void selectTab(String tabName)
    {
        try
        {
            // Falls back to the first tab when no name matches. With no tabs, get(0) throws and
            // the exception is caught and printed. If names repeat, the last matching tab wins.
            Tab matchingTab = tabPane.getTabs().get(0);

            for (Tab tab : tabPane.getTabs())
            {
                if (tab.getText().equals(tabName))
                {
                    matchingTab = tab;
                }
            }

            tabPane.getSelectionModel().select(matchingTab);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Leaves this screen for the general settings view without saving anything.
     */
    @FXML
    void settingsClicked(ActionEvent event) {

        SceneFactorySingleton.getInstance().
                showInMainView("SettingsView");
    }

    @FXML
    void saveClicked() {

        for (DeviceInterfacesTemplateView view : deviceInterfacesTemplateViews)
        {
            DeviceInterfacesTemplatePresenter presenter = (DeviceInterfacesTemplatePresenter)view.getPresenter();
            presenter.saveSettingsClicked();
        }

        btnSave.setDisable(true);
    }

    public List<DeviceInterfacesTemplateView> getDeviceInterfacesTemplateViews()
    {
        return deviceInterfacesTemplateViews;
    }

    @Subscribe
    public void onSettingsChangedEvent(SettingsChangedEvent e)
    {
        // saveClicked disables the button, and the next line enables it again, so after a change
        // the button stays enabled although the values are already saved.
        saveClicked();
        btnSave.setDisable(false);

        System.out.println("Setting changed!");
    }

    @Subscribe
    public void onSettingsLoadedEvent(SettingsLoadedEvent e)
    {
        // Runs after each tab's setup, so the screen starts with saving disabled.
        btnSave.setDisable(true);

        System.out.println("Setting loaded!");
    }

}
