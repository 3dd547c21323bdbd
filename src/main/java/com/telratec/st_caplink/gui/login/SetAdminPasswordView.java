/*
 * Afterburner FXMLView; the library pairs it with its FXML by name.
 */
package com.telratec.st_caplink.gui.login;

import com.airhacks.afterburner.views.FXMLView;

public class SetAdminPasswordView extends FXMLView {
}
