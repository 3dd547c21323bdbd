/*
 * Afterburner view that loads its matching FXML layout and presenter by class name.
 */
package com.telratec.st_caplink.gui.testplan.editor;

import com.airhacks.afterburner.views.FXMLView;

public class TestStepView extends FXMLView {

}
