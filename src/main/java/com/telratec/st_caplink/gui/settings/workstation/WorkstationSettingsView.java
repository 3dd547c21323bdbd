/*
 * Afterburner view class; the framework pairs it with its FXML, resources and presenter by naming
 * convention.
 */
package com.telratec.st_caplink.gui.settings.workstation;

import com.airhacks.afterburner.views.FXMLView;

public class WorkstationSettingsView extends FXMLView {
    // empty
}
