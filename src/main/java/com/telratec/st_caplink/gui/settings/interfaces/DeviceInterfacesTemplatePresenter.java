/*
 * Builds and drives one settings tab for a single device plugin. The tab text is the plugin name;
 * it is used both to look the plugin up and to build the property keys, so setTabNameAndInit must
 * run before anything else. That call fills the interface combo with the plugin's supported
 * interfaces, restores the stored choice and fires the combo action. The action swaps in the
 * matching config view, whose presenter loads its own settings. saveSettingsClicked then writes
 * the show-steps flag and has each config presenter save, while changes and loads are announced on
 * the shared event bus.
 */
package com.telratec.st_caplink.gui.settings.interfaces;

import com.airhacks.afterburner.views.FXMLView;
import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsChangedEvent;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsLoadedEvent;
import com.telratec.st_caplink.gui.settings.interfaces.pipe.PipePresenter;
import com.telratec.st_caplink.gui.settings.interfaces.pipe.PipeView;
import com.telratec.st_caplink.gui.settings.interfaces.serial.SerialPresenter;
import com.telratec.st_caplink.gui.settings.interfaces.serial.SerialView;
import com.telratec.st_caplink.gui.settings.interfaces.tcp_ip.Tcp_ipPresenter;
import com.telratec.st_caplink.gui.settings.interfaces.tcp_ip.Tcp_ipView;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

public class DeviceInterfacesTemplatePresenter implements Presenter {

    public static final String SCENE_NAME = "DeviceInterfacesTemplateView";

    @FXML
    CheckBox chbShowSteps;

    @FXML
    ComboBox<DeviceInterface> cmbAvailableInterfaces;

    @FXML
    Tab tab;

    @FXML
    VBox container;

    /**
     * Holds the config view of the current interface. It has at most one entry, because each
     * selection clears it first, and it is empty after the USB choice, which builds no view.
     */
    List<FXMLView> configViews = new ArrayList<>();
    /**
     * The application-wide bus. InterfacesPresenter listens on it, so every change event posted
     * here makes it save all tabs.
     */
    EventBus eventBus = ST_Caplink.getEventBus();

    @FXML
    public void initialize()
    {

        // Toggling the checkbox counts as a settings change, which InterfacesPresenter handles by
        // saving straight away.
        chbShowSteps.setOnAction((event) -> {
            eventBus.post(new SettingsChangedEvent());
        });

        cmbAvailableInterfaces.setOnAction((event) -> {

            // Indexes 0 and 1 of the container are never removed here. Interface config views are
            // appended after them, and every one of them goes, last first, so only the chosen
            // interface's view is shown and saved.
            for (int i = container.getChildren().size() - 1; i >= 2; i--)
            {
                container.getChildren().remove(i);
            }
            configViews.clear();

            // The choice is matched by its display text. Each branch builds the view, points its
            // presenter at this tab's plugin and loads the stored values before the view is added
            // to the container.
            if (cmbAvailableInterfaces.getValue().toString().equals("Serial"))
            {
                SerialView serialView = new SerialView();

                SerialPresenter serialPresenter = (SerialPresenter)serialView.getPresenter();

                serialPresenter.setPlugin(DevicePluginManagerSingleton.getInstance().getDevicePluginByName(tab.getText()));
                serialPresenter.loadSettings();

                container.getChildren().add(serialView.getView());

                configViews.add(serialView);
            }
            else if (cmbAvailableInterfaces.getValue().toString().equals("TCP/IP"))
            {
                Tcp_ipView tcp_ipView = new Tcp_ipView();

                Tcp_ipPresenter tcp_ipPresenter = (Tcp_ipPresenter)tcp_ipView.getPresenter();

                tcp_ipPresenter.setPlugin(DevicePluginManagerSingleton.getInstance().getDevicePluginByName(tab.getText()));
                tcp_ipPresenter.loadSettings();

                container.getChildren().add(tcp_ipView.getView());

                configViews.add(tcp_ipView);
            }
            else if (cmbAvailableInterfaces.getValue().toString().equals("Interprocess Pipe"))
            {
                PipeView pipeView = new PipeView();

                PipePresenter pipePresenter = (PipePresenter)pipeView.getPresenter();

                pipePresenter.setPlugin(DevicePluginManagerSingleton.getInstance().getDevicePluginByName(tab.getText()));
                pipePresenter.loadSettings();

                container.getChildren().add(pipeView.getView());

                configViews.add(pipeView);
            }
            else if (cmbAvailableInterfaces.getValue().toString().equals("USB"))
            {
            }

            // Posted for every selection, including the one fired during setTabNameAndInit.
            eventBus.post(new SettingsChangedEvent());
        });
    }

    public void setTabNameAndInit(String name)
    {
        tab.setText(name);
        // Items are appended, not replaced, so calling this a second time would list each
        // interface twice.
        cmbAvailableInterfaces.getItems().addAll(DevicePluginManagerSingleton.getInstance().getDevicePluginByName(tab.getText()).getSupportedInterfaces());

        // This may already set the combo value from the stored properties; the check below only
        // fills a selection it left empty.
        loadSettings();

        if (cmbAvailableInterfaces.getSelectionModel().isEmpty())
        {
            cmbAvailableInterfaces.getSelectionModel().selectFirst();
        }

        // Fire the event manually to adjust the view
        cmbAvailableInterfaces.fireEvent(new ActionEvent());

        // Posted after the change event that the fired action produced, so InterfacesPresenter
        // ends up with its save button disabled once loading finishes.
        eventBus.post(new SettingsLoadedEvent());
    }

    /**
     * Two independent steps: a failure reading the show-steps flag does not stop the interface
     * choice from being restored.
     */
    public void loadSettings()
    {
        try
        {
            String showStepsProp = null;

            Object showStepsPropVal = ST_Caplink.getTheProps().get("pluginProvider." + tab.getText() + ".showSteps");

            if (showStepsPropVal != null)
            {
                showStepsProp = String.valueOf(showStepsPropVal);
            }

            // A missing key or any casing of "true" checks the box. For example, "TRUE" gives
            // checked, while "false" or "no" gives unchecked.
            if (showStepsProp == null || showStepsProp.equalsIgnoreCase("true"))
            {
                chbShowSteps.setSelected(true);
            }
            else
            {
                chbShowSteps.setSelected(false);
            }

        }
        catch (Exception e)
        {
            // Any failure falls back to the same default as a missing key: checked.
            chbShowSteps.setSelected(true);
        }

        try
        {
            // This key uses the plugin's device name, while the show-steps key above uses the tab
            // text; the two agree only if those names match. When the property is absent, toString
            // throws and the catch below leaves the selection unchanged.
            String comProperty =  ST_Caplink.getTheProps().
                    get("pluginProvider." + DevicePluginManagerSingleton.getInstance().getDevicePluginByName(tab.getText()).
                            getDeviceName() + ".com").toString();

            // Only the first ";" field, the interface type, is read here. For example,
            // "TCP/IP;..." gives parameters[0] = "TCP/IP".
            String parameters[] = comProperty.split(";");

            // Serial, TCP/IP and the pipe are restored. Any other stored type selects the first
            // supported interface.
            if (parameters[0].equals("Serial"))
            {
                for (DeviceInterface deviceInterface : cmbAvailableInterfaces.getItems())
                {
                    // Items are compared by display text against the interface for the stored
                    // type. If the plugin does not support that type, no item matches and the
                    // value stays as it was.
                    if (deviceInterface.toString().equals(DeviceInterface.getDeviceCommuncation(DeviceInterface.DeviceCommuncationType.SERIAL).toString()))
                    {
                        cmbAvailableInterfaces.setValue(deviceInterface);
                    }
                }
            }
            else if (parameters[0].equals("TCP/IP"))
            {
                for (DeviceInterface deviceInterface : cmbAvailableInterfaces.getItems())
                {
                    if (deviceInterface.toString().equals(DeviceInterface.getDeviceCommuncation(DeviceInterface.DeviceCommuncationType.TCP_IP).toString()))
                    {
                        cmbAvailableInterfaces.setValue(deviceInterface);
                    }
                }
            }
            else if (parameters[0].equals("Interprocess Pipe"))
            {
                for (DeviceInterface deviceInterface : cmbAvailableInterfaces.getItems())
                {
                    if (deviceInterface.toString().equals(DeviceInterface.getDeviceCommuncation(DeviceInterface.DeviceCommuncationType.INTERPROCESSPIPE).toString()))
                    {
                        cmbAvailableInterfaces.setValue(deviceInterface);
                    }
                }
            }
            else
            {
                cmbAvailableInterfaces.getSelectionModel().selectFirst();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Posted even when restoring failed. setTabNameAndInit posts the same event again
        // afterwards.
        eventBus.post(new SettingsLoadedEvent());
    }

    /**
     * InterfacesPresenter adds this tab to its TabPane after setTabNameAndInit has set its text.
     */
    public Tab getTab()
    {
        return tab;
    }

    /**
     * The plugin is set again on each presenter before saving, so the save targets this tab's
     * plugin.
     */
    public void saveSettingsClicked() {

        ST_Caplink.saveProperty("pluginProvider." + tab.getText() +
                ".showSteps", String.valueOf(chbShowSteps.isSelected()));

        for (FXMLView view : configViews)
        {
            InterfaceConfigPresenter presenter = (InterfaceConfigPresenter)view.getPresenter();

            presenter.setPlugin(DevicePluginManagerSingleton.getInstance().getDevicePluginByName(tab.getText()));
            presenter.saveSettings();
        }
    }

}
