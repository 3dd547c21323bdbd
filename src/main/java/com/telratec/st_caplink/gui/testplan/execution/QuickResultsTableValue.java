package com.telratec.st_caplink.gui.testplan.execution;

import javafx.beans.property.SimpleStringProperty;

/**
 * This class is responsible for enclose values needed for the {@link QuickResultsTablePresenter}
 * and binding it to the {@link QuickResultsTableView}
 *
 */
public class QuickResultsTableValue {
	
	/**
	 * PropertyValueFactory finds these through the xxxProperty() accessors, so the accessor names
	 * must match the column keys "step", "result", "lowLim", "upLim" and "measVal".
	 */
	SimpleStringProperty step;
	SimpleStringProperty result;
	SimpleStringProperty lowLim;
	SimpleStringProperty upLim;
	SimpleStringProperty measVal;
	
	/**
	 * @param step Name of teststep
	 * @param result Result from measurement
	 * @param lowLim Lower limit of this teststep
	 * @param upLim Upper limit of this teststep
	 * @param measVal Measured value with unit
	 */
	public QuickResultsTableValue(String step,String result, String lowLim, String upLim, String measVal) {
		// Values are fixed at construction; there are no setters.
		this.step = new SimpleStringProperty(step);
		this.result = new SimpleStringProperty(result);
		this.lowLim = new SimpleStringProperty(lowLim);
		this.upLim = new SimpleStringProperty(upLim);
		this.measVal = new SimpleStringProperty(measVal);
	}
	
	public SimpleStringProperty stepProperty() {
		return step;
	}
	
	public SimpleStringProperty resultProperty() {
		return result;
	}
	
	public SimpleStringProperty lowLimProperty() {
		return lowLim;
	}
	
	public SimpleStringProperty upLimProperty() {
		return upLim;
	}
	
	public SimpleStringProperty measValProperty() {
		return measVal;
	}
	
}
