/*
 * Afterburner view; FXMLView finds its FXML and presenter by naming convention.
 */
package com.telratec.st_caplink.gui.main_window;

import com.airhacks.afterburner.views.FXMLView;

public class MainWindowView extends FXMLView {

}
