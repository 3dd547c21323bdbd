/*
 * Turns numbers written in scientific notation into display strings with a matching SI prefix, and
 * maps decimal exponents to prefixed units. calcVal splits the text at 'e' or 'E', rescales the
 * mantissa with getExpForUnit and picks the prefixed unit with getSubUnit. formatNum keeps plain
 * output near ten characters. Other helpers convert a value with a prefixed unit header back to
 * the base unit, or choose prefixed ohm, farad, siemens or henry units for an exponent. All
 * methods are static and share no state.
 */
package com.telratec.st_caplink.testplan.teststeps.device.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

public class UnitUtils {

	public static String[] calcVal (String floatVal, boolean getExp, Unit unit) {
		NumberFormat nf4 = NumberFormat.getInstance(Locale.ENGLISH);
		NumberFormat nf5 = NumberFormat.getInstance(Locale.ENGLISH);
		
		nf4.setMaximumFractionDigits(4);
		nf4.setMinimumFractionDigits(4);
		
		nf5.setMaximumFractionDigits(5);
		nf5.setMinimumFractionDigits(5);
		
		// Tries lowercase 'e' first, then 'E'. Text with neither leaves one element, so reading
		// value[1] throws ArrayIndexOutOfBoundsException.
		String[] value = floatVal.split("e");
		if (value.length < 2)
			value = floatVal.split("E");

		// The three slots are the display value, the unit text and the full value in the base
		// unit.
		String[] result = new String[3]; //[double val, Unit, double val in base Unit]
		if (getExp && !unit.equals("")) {
			// Example: "4.7e-8" has exponent -8, which getExpForUnit turns into 1, so result[0] is
			// "47.0000". result[1] is the nano-prefixed unit because -8 >= -9, and result[2] holds
			// the unscaled value near 4.7E-8.
			result[0] = String.valueOf(nf4.format(Double.parseDouble(value[0]) * Math.pow(10, getExpForUnit(Double.valueOf(Double.parseDouble(value[1]))))));
			result[1] = getSubUnit(unit, Integer.parseInt(value[1])).toString();
			result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
		}else if(unit.equals("")) {
			result[0] = String.valueOf(nf5.format(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1]))));
			result[1] = unit.toString();
			result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
		}else {
			// Without the exponent option, the full value goes through formatNum and the unit is
			// kept as given.
			result[0] = formatNum(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
			result[1] = unit.toString();
			result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
		}

		//add space to numbers without -(minus) for alignment
		if (!result[0].startsWith("-")) {
			// Both the display value and the base value get the leading space.
			result[0] = " " + result[0];
			result[2] = " " + result[2];
		}

		return result;
	}

	public static double getSubUnitVal (String doubleStr) {
		// Accepts a comma as decimal separator. For example, "2,2E4" gives 2.2 * 10^1 = 22.0, the
		// value in kilo units.
		doubleStr = doubleStr.replace(",", ".");
		String[] value = doubleStr.split("e");
		if (value.length < 2)
			value = doubleStr.split("E");

		return Double.parseDouble(value[0]) * Math.pow(10, getExpForUnit(Double.parseDouble(value[1])));

	}
	
	public static int getExpFromDoubleString (String doubleStr) {
		// Empty text counts as exponent 0. Otherwise this returns the integer after 'e' or 'E', so
		// "1.5E-6" gives -6, and a non-integer exponent throws NumberFormatException.
		if ("".equals(doubleStr))
			return 0;

		String[] value = doubleStr.split("e");
		if (value.length < 2)
			value = doubleStr.split("E");
			
		return Integer.parseInt(value[1]);
	}

	//exponent left over within the unit prefix (0..2)
	private static double getExpForUnit (Double exp) {
		// The result repeats every three exponents from -15 to 17 and equals exp - 3*floor(exp/3).
		// For example, -8 gives 1, -13 gives 2 and 4 gives 1. Any exponent outside that span gives
		// 0.
		if (exp == -15)
			return 0d;
		if (exp == -14)
			return 1d;
		if (exp == -13)
			return 2d;
		if (exp == -12)
			return 0d;
		if (exp == -11)
			return 1d;
		if (exp == -10)
			return 2d;
		if (exp == -9)
			return 0d;
		if (exp == -8)
			return 1d;
		if (exp == -7)
			return 2d;
		if (exp == -6)
			return 0d;
		if (exp == -5)
			return 1d;
		if (exp == -4)
			return 2d;
		if (exp == -3)
			return 0d;
		if (exp == -2)
			return 1d;
		if (exp == -1)
			return 2d;
		if (exp == 0)
			return 0d;
		if (exp == 1)
			return 1d;
		if (exp == 2)
			return 2d;
		if (exp == 3)
			return 0d;
		if (exp == 4)
			return 1d;
		if (exp == 5)
			return 2d;
		if (exp == 6)
			return 0d;
		if (exp == 7)
			return 1d;
		if (exp == 8)
			return 2d;
		if (exp == 9)
			return 0d;
		if (exp == 10)
			return 1d;
		if (exp == 11)
			return 2d;
		if (exp == 12)
			return 0d;
		if (exp == 13)
			return 1d;
		if (exp == 14)
			return 2d;
		if (exp == 15)
			return 0d;
		if (exp == 16)
			return 1d;
		if (exp == 17)
			return 2d;

		return 0d;
	}

	/**
	 * Only the first character of the header is checked. For example, "mV" with 250 gives 0.25,
	 * and a header with no known prefix, such as "V", returns val unchanged.
	 */
	public static Double measurementValWithUnitHeaderToBaseUnit(double val, String unitWithHeader) {
		if (unitWithHeader.startsWith("p")) {
			val = val * Math.pow(10, -12);
		} else if (unitWithHeader.startsWith("n")) {
			val = val * Math.pow(10, -9);
		} else if (unitWithHeader.startsWith("µ")) {
			val = val * Math.pow(10, -6);
		} else if (unitWithHeader.startsWith("m")) {
			val = val * Math.pow(10, -3);
		} else if (unitWithHeader.startsWith("k")) {
			val = val * Math.pow(10, 3);
		} else if (unitWithHeader.startsWith("M")) {
			val = val * Math.pow(10, 6);
		} else if (unitWithHeader.startsWith("G")) {
			val = val * Math.pow(10, 9);
		} else if (unitWithHeader.startsWith("T")) {
			val = val * Math.pow(10, 12);
		} else if (unitWithHeader.startsWith("P")) {
			val = val * Math.pow(10, 15);
		}
		return val;

	}

	public static String formatNum(double number) {
		int MAX_LENGTH = 10;
		int digitsAvailable = MAX_LENGTH - 2;

		// Magnitudes strictly between 1e-8 and 1e8 use a plain decimal pattern.
		if (Math.abs(number) < Math.pow(10, digitsAvailable) && Math.abs(number) > Math.pow(10, -digitsAvailable)) {
			StringBuilder format = new StringBuilder("0.");

			double temp = number;
			// Appends one '#' fraction digit for each of eight divisions by 10 that leaves temp
			// below 1, so bigger numbers get fewer fraction digits. For example, 12345.6 gets
			// "0.####" and prints "12345.6". Negative numbers stay below 1 every time and get all
			// eight.
			for (int i = 0; i < digitsAvailable; i++) {
				temp = temp / 10;
				if (temp < 1)
					format.append("#");
			}
			return new DecimalFormat(format.toString()).format(number);
		} else {

			StringBuilder format = new StringBuilder("0.");
			for (int i = 0; i < digitsAvailable; i++) {
				format.append("#");
			}

			// Outside that range the pattern is "0.########E0".
			String r= new DecimalFormat(format + "E0").format(number);

			int lastLength = r.length() + 1;
			// Each pass drops the digit before 'E', and a point left with nothing after it. Passes
			// go on while the text is over ten characters and the last pass shortened it. For
			// example, "1.23456789E-9" shrinks to "1.23456E-9".
			while (r.length() > MAX_LENGTH && lastLength > r.length()) {
				lastLength = r.length();
				r = r.replaceAll("\\.?[0-9]E", "E");
			}

			return r;
		}

	}

	public static Unit getSubUnit(Unit unit, int exp){
		// A null unit gives null; otherwise the prefix is chosen from the exponent.
		if (unit == null)
			return null;

		return getResolutionUnit(exp, unit);
	}

	private static Unit getResolutionUnit(int exp, Unit baseUnit) {
		// Picks the largest prefix whose power of ten does not exceed exp. For example, 7 gives
		// mega, -4 gives micro, 0 to 2 give the base unit, and anything below -9 ends at pico.
		if (exp >= 15)
			return SI.PETA(baseUnit);  //P
		if (exp >= 12)
			return SI.TERA(baseUnit); //T
		if (exp >= 9)
			return SI.GIGA(baseUnit); //G
		if (exp >= 6)
			return SI.MEGA(baseUnit); //M
		if (exp >= 3)
			return SI.KILO(baseUnit); //k
		if (exp >= 0)
			return baseUnit;
		if (exp >= -3)
			return SI.MILLI(baseUnit); //m
		if (exp >= -6)
			return SI.MICRO(baseUnit); // µ
		if (exp >= -9)
			return SI.NANO(baseUnit); //n
		if (exp < -12 && exp >= -12)
			return baseUnit;

		return SI.PICO(baseUnit); //p
	}


	public static Unit getOhmSign (int exp) {
		// Uses the same thresholds as getResolutionUnit, fixed to ohm and reaching up to peta.
		if (exp >= 15)
			return SI.PETA(SI.OHM);  //P
		if (exp >= 12)
			return SI.TERA(SI.OHM); //T
		if (exp >= 9)
			return SI.GIGA(SI.OHM); //G
		if (exp >= 6)
			return SI.MEGA(SI.OHM); //M
		if (exp >= 3)
			return SI.KILO(SI.OHM); //k
		if (exp >= 0)
			return SI.OHM;
		if (exp >= -3)
			return SI.MILLI(SI.OHM); //m
		if (exp >= -6)
			return SI.MICRO(SI.OHM); // µ
		if (exp >= -9)
			return SI.NANO(SI.OHM); //n
		if (exp < -12 && exp >= -12)
			return SI.OHM;

		return SI.PICO(SI.OHM); //p
	}

	public static String[] getUnitResolutions () {
		// Lists the prefix names in ascending order from pico to peta, with no entry for the base
		// unit.
		String[] resolutions = new String[9];

		resolutions[0] = "PICO";
		resolutions[1] = "NANO";
		resolutions[2] = "MICRO";
		resolutions[3] = "MILLI";
		resolutions[4] = "KILO";
		resolutions[5] = "MEGA";
		resolutions[6] = "GIGA";
		resolutions[7] = "TERA";
		resolutions[8] = "PETA";

		return resolutions;
	}

	public static Unit getCpSign (int exp) {
		// Tops out at giga, so an exponent of 9 or more, such as 12, gives gigafarad.
		if (exp >= 9)
			return SI.GIGA(SI.FARAD); //G
		if (exp >= 6)
			return SI.MEGA(SI.FARAD); //M
		if (exp >= 3)
			return SI.KILO(SI.FARAD); //k
		if (exp >= 0)
			return SI.FARAD;
		if (exp >= -3)
			return SI.MILLI(SI.FARAD); //m
		if (exp >= -6)
			return SI.MICRO(SI.FARAD); // µ
		if (exp >= -9)
			return SI.NANO(SI.FARAD); //n
		if (exp < -12 && exp >= -12)
			return SI.FARAD;

		return SI.PICO(SI.FARAD); //p
	}

	public static Unit getGSign (int exp) {
		// Uses the same thresholds for siemens, with giga the largest prefix.
		if (exp >= 9)
			return SI.GIGA(SI.SIEMENS); //G
		if (exp >= 6)
			return SI.MEGA(SI.SIEMENS); //M
		if (exp >= 3)
			return SI.KILO(SI.SIEMENS); //k
		if (exp >= 0)
			return SI.SIEMENS;
		if (exp >= -3)
			return SI.MILLI(SI.SIEMENS); //m
		if (exp >= -6)
			return SI.MICRO(SI.SIEMENS); // µ
		if (exp >= -9)
			return SI.NANO(SI.SIEMENS); //n
		if (exp < -12 && exp >= -12)
			return SI.SIEMENS;

		return SI.PICO(SI.SIEMENS); //p
	}

	public static Unit getLpSign (int exp) {
		// Uses the same thresholds for henry, with giga the largest prefix.
		if (exp >= 9)
			return SI.GIGA(SI.HENRY); //G
		if (exp >= 6)
			return SI.MEGA(SI.HENRY); //M
		if (exp >= 3)
			return SI.KILO(SI.HENRY); //k
		if (exp >= 0)
			return SI.HENRY;
		if (exp >= -3)
			return SI.MILLI(SI.HENRY); //m
		if (exp >= -6)
			return SI.MICRO(SI.HENRY); // µ
		if (exp >= -9)
			return SI.NANO(SI.HENRY); //n
		if (exp < -12 && exp >= -12)
			return SI.HENRY;

		return SI.PICO(SI.HENRY); //p
	}
	
}
