/*
 * Empty afterburner FXMLView subclass; the base class loads the matching FXML and presenter.
 */
package com.telratec.st_caplink.gui.testplan.execution;

import com.airhacks.afterburner.views.FXMLView;

public class TestPlanExecutionView extends FXMLView {}
