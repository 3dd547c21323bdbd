/*
 * Empty afterburner FXMLView; the library loads its FXML and presenter.
 */
package com.telratec.st_caplink.gui.settings.update;

import com.airhacks.afterburner.views.FXMLView;

public class UpdateView extends FXMLView {

}
