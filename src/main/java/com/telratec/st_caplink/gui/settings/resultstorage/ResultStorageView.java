/*
 * Empty afterburner FXMLView; the library finds its FXML and presenter by class name.
 */
package com.telratec.st_caplink.gui.settings.resultstorage;

import com.airhacks.afterburner.views.FXMLView;

public class ResultStorageView extends FXMLView {

}
