/*
 * Afterburner view that loads its matching FXML layout and presenter by class name.
 */
package com.telratec.st_caplink.gui.single_test.step.device.parameter;

import com.airhacks.afterburner.views.FXMLView;

public class ParameterView extends FXMLView {
}
