/*
 * Afterburner view that loads its matching FXML layout and presenter by class name.
 */
package com.telratec.st_caplink.gui.single_test.step.nonDevice;

import com.airhacks.afterburner.views.FXMLView;

public class PauseStepView extends FXMLView {
}
