/*
 * Empty afterburner FXMLView; the library loads its FXML and presenter.
 */
package com.telratec.st_caplink.gui.settings.select_db;

import com.airhacks.afterburner.views.FXMLView;

public class SelectDevicesSetupView extends FXMLView {

}
