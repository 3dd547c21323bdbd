/*
 * Afterburner FXMLView that the library matches to its FXML by name.
 */
package com.telratec.st_caplink.gui.info.software;

import com.airhacks.afterburner.views.FXMLView;

public class SoftwareView extends FXMLView {
}
