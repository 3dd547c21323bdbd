/*
 * Afterburner FXMLView; the library locates its FXML and presenter by naming.
 */
package com.telratec.st_caplink.gui.info;

import com.airhacks.afterburner.views.FXMLView;

public class InformationView extends FXMLView {
}
