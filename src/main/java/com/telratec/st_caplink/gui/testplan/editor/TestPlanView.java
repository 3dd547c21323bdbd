package com.telratec.st_caplink.gui.testplan.editor;

import com.airhacks.afterburner.views.FXMLView;

/**
 * This class connects to the .fxml file 
 * to make it simpler to load and instantiate the view easily.
 */
public class TestPlanView extends FXMLView {

}
