/*
 * Payload-free marker for the bus; InterfacesPresenter saves every tab whenever it receives one.
 */
package com.telratec.st_caplink.gui.settings.interfaces.events;

public class SettingsChangedEvent {

    public SettingsChangedEvent()
    {

    }
}
