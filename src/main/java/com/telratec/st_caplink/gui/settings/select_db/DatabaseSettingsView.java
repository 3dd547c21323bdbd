/*
 * Empty afterburner FXMLView; the library finds its FXML and presenter by class name.
 */
package com.telratec.st_caplink.gui.settings.select_db;

import com.airhacks.afterburner.views.FXMLView;

public class DatabaseSettingsView extends FXMLView {

}
