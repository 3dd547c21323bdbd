/*
 * Empty afterburner FXMLView; the library loads its FXML and presenter.
 */
package com.telratec.st_caplink.gui.settings.user_management;

import com.airhacks.afterburner.views.FXMLView;

public class UserManagementView extends FXMLView {

    
    
}
