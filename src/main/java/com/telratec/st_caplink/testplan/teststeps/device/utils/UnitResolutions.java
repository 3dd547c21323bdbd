/*
 * Maps SI prefix letters to the matching prefix methods of SI, which the constructor looks up by
 * reflection, and keeps an ordered list of the prefixes from pico to tera. getInstance creates one
 * shared instance and then returns it again. toSubUnitByStr applies a prefix letter to a unit's
 * standard unit, and getResStrFromSubUnitStr reads the letter back from a unit's text.
 * getResWithinRange picks the prefixes that suit a value range.
 */
package com.telratec.st_caplink.testplan.teststeps.device.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

public class UnitResolutions {

	/**
	 * Holds both "µ" and "u" for micro, while resolutuions lists only "µ".
	 */
	Map<String, Method> strToMethod = new HashMap<>();
	List<String> resolutuions = new ArrayList<>();

	static UnitResolutions instance;

	public UnitResolutions() {
		try {
			strToMethod.put("p", SI.class.getMethod("PICO", Unit.class));
			resolutuions.add("p");
			strToMethod.put("n", SI.class.getMethod("NANO", Unit.class));
			resolutuions.add("n");
			strToMethod.put("µ", SI.class.getMethod("MICRO", Unit.class));
			strToMethod.put("u", SI.class.getMethod("MICRO", Unit.class)); //u is okay, since µ is only sign, not text
			resolutuions.add("µ");
			strToMethod.put("m", SI.class.getMethod("MILLI", Unit.class));
			resolutuions.add("m");
			// The empty prefix maps to null, so toSubUnitByStr falls through to the plain standard
			// unit.
			strToMethod.put("", null);
			resolutuions.add("");
			strToMethod.put("k", SI.class.getMethod("KILO", Unit.class));
			resolutuions.add("k");
			strToMethod.put("M", SI.class.getMethod("MEGA", Unit.class));
			resolutuions.add("M");
			strToMethod.put("G", SI.class.getMethod("GIGA", Unit.class));
			resolutuions.add("G");
			strToMethod.put("T", SI.class.getMethod("TERA", Unit.class));
			resolutuions.add("T");

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static UnitResolutions getInstance () {
		if (instance == null)
			instance = new UnitResolutions();
		return instance;
	}

	/**
	 * An unknown or empty prefix, or a failed invocation, yields the standard unit of base. For
	 * example, "k" applied to a unit whose standard unit is OHM gives kilo-ohm.
	 */
	public Unit toSubUnitByStr (String sub, Unit base) {
		try {
			if (strToMethod.get(sub) != null)
				return (Unit) strToMethod.get(sub).invoke(null, base.getStandardUnit());
		} catch (IllegalAccessException | InvocationTargetException e) {
			e.printStackTrace();
		}

		return base.getStandardUnit();
	}

	public String getResStrFromSubUnitStr (Unit subUnit) {
		// Uses the first character of the unit text only when the text is longer than one
		// character and the unit differs from its standard unit. So "kΩ" gives "k" and plain "Ω"
		// gives "".
		if (subUnit != null && subUnit.toString().length() > 1 && subUnit != subUnit.getStandardUnit())
			return subUnit.toString().substring(0,1);
		else
			return "";

	}

	public List<String> getAllUnitRes() {
		return resolutuions;
	}

	public List<String> getResWithinRange (double lowerLimit, double upperLimit, Unit unit) {

		List<String> allowedRes = new ArrayList<>();

		// Each small prefix is offered when the range reaches into its band. For example, limits
		// 1e-9 and 1e-3 pass all four checks and give p, n, µ, m, then "".
		if (lowerLimit <= 1e-9d && upperLimit > 0.999e-12d)
			allowedRes.add("p");
		if (lowerLimit <= 1e-6d && upperLimit > 0.999e-9d)
			allowedRes.add("n");
		if (lowerLimit <= 1e-3d && upperLimit > 0.999e-6d)
			allowedRes.add("µ");
		if (lowerLimit <= 1e0d && upperLimit > 0.999e-3d)
			allowedRes.add("m");

		allowedRes.add("");
		// This is a reference comparison; for seconds, only prefixes up to the base unit are
		// returned.
		if (unit == SI.SECOND)
			return allowedRes;

		// Larger prefixes are added once the upper limit exceeds 999, 999999 and 999999999
		// respectively.
		if (upperLimit > 999e0d)
			allowedRes.add("k");
		if (upperLimit > 999999e0d)
			allowedRes.add("M");
		if (upperLimit > 999999999e0d)
			allowedRes.add("G");
		if (upperLimit > Double.MAX_VALUE)
			allowedRes.add("T");

		return allowedRes;
	}
}
