/*
 * Afterburner FXMLView; its FXML and presenter are found by naming convention.
 */
package com.telratec.st_caplink.gui.info.hardware;

import com.airhacks.afterburner.views.FXMLView;

public class HardwareView extends FXMLView {
}
