/*
 * Afterburner FXML view class that loads the activation screen and its presenter.
 */
package com.telratec.st_caplink.gui.settings.activation;

import com.airhacks.afterburner.views.FXMLView;

public class ActivationView extends FXMLView {

	public ActivationView() {
		super();
	}

}
