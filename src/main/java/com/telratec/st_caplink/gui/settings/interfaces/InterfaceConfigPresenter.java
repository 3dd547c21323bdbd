/*
 * Base for per-interface config presenters. Callers set the plugin with setPlugin before calling
 * loadSettings or saveSettings, so those methods have the plugin to work with.
 */
package com.telratec.st_caplink.gui.settings.interfaces;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.spi.DevicePluginProvider;

public abstract class InterfaceConfigPresenter implements Presenter {

    protected DevicePluginProvider pluginProvider;

    public abstract void saveSettings();

    public void setPlugin(DevicePluginProvider pluginProvider)
    {
        this.pluginProvider = pluginProvider;
    }

    public abstract void loadSettings();

}
