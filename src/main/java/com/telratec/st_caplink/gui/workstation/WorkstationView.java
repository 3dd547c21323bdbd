/*
 * Empty afterburner FXMLView subclass; the base class loads the matching FXML and presenter.
 */
package com.telratec.st_caplink.gui.workstation;

import com.airhacks.afterburner.views.FXMLView;

public class WorkstationView extends FXMLView {}
