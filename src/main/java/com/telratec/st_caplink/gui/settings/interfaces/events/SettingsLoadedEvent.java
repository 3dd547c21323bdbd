/*
 * Payload-free marker for the bus; InterfacesPresenter disables its save button whenever it
 * receives one.
 */
package com.telratec.st_caplink.gui.settings.interfaces.events;

public class SettingsLoadedEvent {
    public SettingsLoadedEvent()
    {

    }
}
