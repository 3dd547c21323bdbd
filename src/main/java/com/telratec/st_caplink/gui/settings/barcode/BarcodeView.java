/*
 * Afterburner FXML view class that loads the barcode bounds screen and its presenter.
 */
package com.telratec.st_caplink.gui.settings.barcode;

import com.airhacks.afterburner.views.FXMLView;

public class BarcodeView extends FXMLView {

	public BarcodeView() {
		super();
	}

}
