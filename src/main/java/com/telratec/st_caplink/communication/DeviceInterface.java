/*
 * Defines the common contract for device links (connect, send text or raw bytes, buffer and drain
 * received messages, test, disconnect) and a factory that maps each communication type to its
 * implementation. A static helper raises a localized JavaFX warning when a device cannot be
 * reached, offering a jump to the interface settings for users allowed to manage interfaces.
 */
package com.telratec.st_caplink.communication;

import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.settings.interfaces.InterfacesPresenter;
import com.telratec.st_caplink.spi.DevicePluginProvider;

import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;

import org.apache.shiro.SecurityUtils;
import org.controlsfx.control.action.Action;

public abstract class DeviceInterface {

    public enum DeviceCommuncationType{
        SERIAL,
        TCP_IP,
        USB,
        INTERPROCESSPIPE,
    }

    public abstract void connectToInterface();
    public abstract void sendMessage(String msgToSend);
    public abstract void sendMessageRaw(byte[] rawMsg);
    public abstract boolean isConnected();
    public abstract String popLastMessage();
    public abstract List<String> getAllMessages();
    public abstract void disconnectToInterface();
    public abstract void clearMessages();
    public abstract boolean testConnection(String testMsg, String testMsgResponse);
    public abstract boolean tryAutoDetect(DevicePluginProvider devicePlugin, String testMsg, String testMsgResponse);
    /**
     * Loads the translation bundle on the calling thread, then builds and shows the notification
     * on the JavaFX application thread through runLater, since scene changes must happen on that
     * thread.
     */
    public static void showAlertNoConnection(String problemDevice) {

        ResourceBundle translation = SceneFactorySingleton.getInstance().getView("DeviceInterfacesTemplateView").getResourceBundle();
        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();

        Platform.runLater(() ->{
            Action goToInterfaceSettings = new  Action(translation.getString("settings"), ae -> {
                // Users holding the INTERFACE_MANAGER role get the interfaces view with the
                // failing device's tab selected before the view is shown; everyone else lands on
                // the main menu. Both paths, like the X action, dismiss the notification.
                if (SecurityUtils.getSubject().hasRole(User_roles.Role.INTERFACE_MANAGER.toString())) {
                    InterfacesPresenter interfacesPresenter = (InterfacesPresenter) SceneFactorySingleton.getInstance().getPresenterForView("InterfacesView");
                    interfacesPresenter.selectTab(problemDevice);
                    SceneFactorySingleton.getInstance().showInMainView("InterfacesView");
                } else {
                    SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
                }
                sceneFactorySingleton.hideNotification();
            });

            Action noaction = new  Action("X", ae -> {
                sceneFactorySingleton.hideNotification();
            });

            String text = translation.getString("connectionProblem") + " " + problemDevice + " - " + translation.getString("pleaseCheckSettings");
            sceneFactorySingleton.showWarningNotification(text, true, goToInterfaceSettings, noaction);
        });
    }

    /**
     * Each call builds a new, unconnected instance with its no-argument constructor; a null type
     * throws NullPointerException at the switch.
     */
    public static DeviceInterface getDeviceCommuncation(DeviceCommuncationType comType) {

        switch (comType) {
            case SERIAL -> {
                return new SerialCom();
            }
            case TCP_IP -> {
                return new TCP_IPCom();
            }
            case USB -> {
                return new USBCom();
            }
            case INTERPROCESSPIPE -> {
                return new InterProcessPipe();
            }
            default -> {
                return null;
            }
        }
    }
}
