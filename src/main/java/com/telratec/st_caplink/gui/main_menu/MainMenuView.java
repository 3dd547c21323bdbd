/*
 * afterburner's FXMLView finds this view's FXML and presenter by naming convention.
 */
package com.telratec.st_caplink.gui.main_menu;

import com.airhacks.afterburner.views.FXMLView;

public class MainMenuView extends FXMLView
{

    public MainMenuView()
    {
    }

}
