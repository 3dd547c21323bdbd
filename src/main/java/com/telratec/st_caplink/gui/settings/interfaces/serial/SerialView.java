/*
 * Afterburner view that loads the FXML and SerialPresenter matched by its name.
 */
package com.telratec.st_caplink.gui.settings.interfaces.serial;

import com.airhacks.afterburner.views.FXMLView;

public class SerialView extends FXMLView{

}
