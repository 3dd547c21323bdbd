/*
 * Abstract base whose subclasses list functions, optionally for a given string, and return the
 * command string and display string for a function.
 */
package com.telratec.st_caplink.spi;

import java.util.ArrayList;
import java.util.HashMap;

import javax.measure.unit.Unit;

public abstract class IFunctionUitls {
	
	private static final HashMap<String, String> functionCommandStringMap = new HashMap<>();
	private static final HashMap<String, String> functionDispStringMap = new HashMap<>();

	public abstract String[] getFunctions(String string);
	/**
	 * The default returns null, so callers must handle having no units unless a subclass overrides
	 * this.
	 */
	public Unit[] getUnits(String string) {
		return null;
	}
	public abstract ArrayList<String> getFunctions();
	public abstract String getFunctionCommandString(String string);
	public abstract String getFunctionDispString(String string);
	

}
