/*
 * Afterburner view paired by name with QuickResultsTablePresenter, which fills its table.
 */
package com.telratec.st_caplink.gui.testplan.execution;

import com.airhacks.afterburner.views.FXMLView;

public class QuickResultsTableView extends FXMLView{
	
	public QuickResultsTableView() {
		// Create View
		super();
	}

}
