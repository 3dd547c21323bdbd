/*
 * Afterburner view class; the framework pairs it with its FXML, resources and presenter by naming
 * convention.
 */
package com.telratec.st_caplink.gui.settings.user_management.create_user;

import com.airhacks.afterburner.views.FXMLView;

public class CreateUserView  extends FXMLView {
	//empty
}
