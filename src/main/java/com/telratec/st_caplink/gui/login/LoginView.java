/*
 * Afterburner FXMLView tied to LoginPresenter through the library's naming.
 */
package com.telratec.st_caplink.gui.login;

import com.airhacks.afterburner.views.FXMLView;

public class LoginView extends FXMLView {
}
