/*
 * Afterburner view for the add-or-edit test plan screen, paired with AddTestPlanPresenter by name.
 */
package com.telratec.st_caplink.gui.testplan.editor.add;

import com.airhacks.afterburner.views.FXMLView;

public class AddTestPlanView extends FXMLView {

	public AddTestPlanView() {
		// Create View
		super();
	}

}
