/*
 * Afterburner FXMLView whose FXML and presenter are resolved by class name.
 */
package com.telratec.st_caplink.gui.info.debug;

import com.airhacks.afterburner.views.FXMLView;

public class DebugView extends FXMLView {
}
