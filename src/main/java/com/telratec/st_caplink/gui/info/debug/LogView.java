/*
 * Afterburner FXMLView paired by naming with its FXML and LogPresenter.
 */
package com.telratec.st_caplink.gui.info.debug;

import com.airhacks.afterburner.views.FXMLView;

public class LogView extends FXMLView {
}
