/*
 * Empty afterburner view; the library finds its FXML and presenter by naming convention.
 */
package com.telratec.st_caplink.gui.results.resultsmenu;

import com.airhacks.afterburner.views.FXMLView;

public class ResultsMenuView extends FXMLView {

}
