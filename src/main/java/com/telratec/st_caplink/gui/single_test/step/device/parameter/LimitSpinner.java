/*
 * Editable spinner for a numeric device test parameter. It takes its range and start value from
 * the parameter's limits and shows and parses values through a locale-aware converter that maps
 * zero seconds to "Off". Each new value is written back into the parameter. Every change to the
 * editor text fires an ActionEvent on the spinner, so listeners hear about typing before the value
 * is committed.
 */
package com.telratec.st_caplink.gui.single_test.step.device.parameter;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

import javax.measure.unit.SI;

import org.jscience.physics.amount.Amount;

public class LimitSpinner extends Spinner<Double> {
	public LimitSpinner(DeviceTestParameterNumeric deviceParameterNumeric) {
		SpinnerValueFactory<Double> devParamValFac = initDevParamValFac(deviceParameterNumeric);
		setValueFactory(devParamValFac);
		// This fires on each keystroke, not only on commit, so ActionEvent handlers see edits
		// before the spinner value changes.
		getEditor().textProperty().addListener((ChangeListener<String>) (observable, oldvalue, newvalue) -> fireEvent(new ActionEvent()));
		setEditable(true);
		getStyleClass().add("fontSizeBlack");
	}
	
	/**
	 * Picks the range and start value by which units the parameter has. In every case the
	 * converter and the write-back listener are attached before the factory is returned.
	 */
	public SpinnerValueFactory<Double> initDevParamValFac(DeviceTestParameterNumeric deviceParameterNumeric) {
		SpinnerValueFactory.DoubleSpinnerValueFactory devParamValFac;
		if(deviceParameterNumeric.getSetUnit() != null && deviceParameterNumeric.getSetUnit().getStandardUnit().equals(deviceParameterNumeric.getSecondUnit())) {// Standard unit of the set unit is the second unit
			// Limits and the base set value are given in the second unit and converted into the
			// set unit, e.g. limits 0.001 to 0.1 A with set unit mA become 1 to 100.
			devParamValFac = new SpinnerValueFactory.DoubleSpinnerValueFactory(Amount.valueOf(deviceParameterNumeric.getSecondParameterLowerLimit(),deviceParameterNumeric.getSecondUnit()).doubleValue(deviceParameterNumeric.getSetUnit()),
					Amount.valueOf(deviceParameterNumeric.getSecondParameterUpperLimit(),deviceParameterNumeric.getSecondUnit()).doubleValue(deviceParameterNumeric.getSetUnit()),
					Amount.valueOf(deviceParameterNumeric.getSetValBase(),deviceParameterNumeric.getSecondUnit()).doubleValue(deviceParameterNumeric.getSetUnit()));
		} else if(deviceParameterNumeric.getSetUnit() == null) {// Set Unit does not exist
			// Without a set unit there is nothing to convert to, so the base limits and value are
			// used as they are.
			devParamValFac = new SpinnerValueFactory.DoubleSpinnerValueFactory(deviceParameterNumeric.getParamterLowerLimitBase(),
					deviceParameterNumeric.getParamterUpperLimitBase(),
					deviceParameterNumeric.getSetValBase());
		}else {
			// In all other cases the limits and value already given in resolution form are used
			// directly.
			devParamValFac = new SpinnerValueFactory.DoubleSpinnerValueFactory(deviceParameterNumeric.getParamterLowerLimitResolution(),
					deviceParameterNumeric.getParamterUpperLimitResolution(),
					deviceParameterNumeric.getSetValResolution());
		}
		devParamValFac.setConverter(this.getStringConverterForSpinner(deviceParameterNumeric));
		// A new spinner value is read in the set unit and stored in that unit's standard unit. For
		// example, 2.0 mA is stored as 0.002. A cleared editor, which gives no value, leaves the
		// parameter as it was.
		devParamValFac.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			if (newValue != null)
				deviceParameterNumeric.setSetVal(Amount.valueOf(newValue.doubleValue(), deviceParameterNumeric.getSetUnit()).doubleValue(deviceParameterNumeric.getSetUnitStandard()));
		});
		return devParamValFac;
	}

	/**
	 * Builds the spinner's text converter. It captures the parameter, so the "Off" check reads the
	 * parameter's current units each time a value is formatted.
	 */
	private StringConverter<Double> getStringConverterForSpinner(DeviceTestParameterNumeric deviceParameterNumeric) {
		return new StringConverter<Double>() {
			// The default locale is read once, when the converter is made, and the same symbols
			// drive both formatting and the decimal separator used in parsing.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
			// No grouping and at most nine fraction digits, e.g. 2.5 shows as "2.5" and 4/3 as
			// "1.333333333" under a dot locale.
			private final DecimalFormat df = new DecimalFormat("#.#########", symbols);

			@Override
			public String toString(Double value) {
				// If the specified value is null, return a zero-length String
				if (value == null) {
					return "";
				}

				// Zero on a time-valued parameter reads as "Off", whether seconds are the
				// parameter unit or the standard unit of its set unit; fromString maps "Off" back
				// to 0.0.
				if(value == 0.0 && SI.SECOND.equals(deviceParameterNumeric.getParameterUnit())) {
					return "Off";
				}
				if(value == 0.0 && SI.SECOND.equals(deviceParameterNumeric.getSetUnitStandard())) {
					return "Off"; 
				}

				return df.format(value);
			}

			@Override
			public Double fromString(String input) {
				try {
					// Blank input returns null instead of reaching the parser.
					if (input == null || input.trim().isEmpty()) {
						return null;
					}
					// "Off" in any letter case and a lone "-" both mean zero, matching the "Off"
					// shown for zero seconds.
					if(input.trim().equalsIgnoreCase("Off") || input.trim().equals("-")) {
						return 0.0;
					}
					input = input.trim();
					char decimalSeparator = symbols.getDecimalSeparator();
					// Commas become the locale's decimal separator, so "1,5" reads as 1.5 under a
					// dot locale and is left unchanged under a comma locale.
					if (decimalSeparator != '.') {
						input = input.replace(',', decimalSeparator);
					} else {
						input = input.replace(',', '.');
					}
					// DecimalFormat.parse reads the leading number and ignores the rest, so "12
					// ms" gives 12.0; text with no leading number throws ParseException.
					return df.parse(input).doubleValue();

				} catch (ParseException e) {
					// The unchecked wrapper lets the exception leave fromString, whose signature
					// declares no checked exceptions.
					throw new RuntimeException(e);
				}
			}
		};
	}
}
