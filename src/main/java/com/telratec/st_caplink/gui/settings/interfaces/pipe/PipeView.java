/*
 * Afterburner view that loads the FXML and PipePresenter matched by its name.
 */
package com.telratec.st_caplink.gui.settings.interfaces.pipe;

import com.airhacks.afterburner.views.FXMLView;

public class PipeView extends FXMLView{

}
