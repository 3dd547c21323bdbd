/*
 * Afterburner view class; the framework pairs it with its FXML, resources and presenter by naming
 * convention.
 */
package com.telratec.st_caplink.gui.settings.user_management.change_password;

import com.airhacks.afterburner.views.FXMLView;

public class ChangePasswordView extends FXMLView {
	// empty
}
