/*
 * Afterburner FXML view class that loads the settings screen and its presenter.
 */
package com.telratec.st_caplink.gui.settings;

import com.airhacks.afterburner.views.FXMLView;

public class SettingsView extends FXMLView {

    public SettingsView() {
        super();
    }
}
