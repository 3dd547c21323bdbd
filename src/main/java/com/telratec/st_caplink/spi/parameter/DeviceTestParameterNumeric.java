/*
 * Holds a numeric test parameter made of three parts: a primary unit with lower and upper limits,
 * an optional second unit with its own limits, and a set value with its set unit. Each Unit sits
 * in a field that is neither persisted nor written to XML, while its toString form sits in a
 * companion string that is. The setters fill both fields. When the object field is null, as after
 * loading, the getters rebuild a Unit from the string. The Resolution getters convert a stored
 * number into the set unit through a JScience Amount.
 */
package com.telratec.st_caplink.spi.parameter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.jscience.physics.amount.Amount;

@XmlRootElement(name="deviceTestParameterNumeric")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name="devicetestparameternumeric")
@PrimaryKeyJoinColumn(name="parameter_id")
public class DeviceTestParameterNumeric<Q extends Quantity> extends DeviceTestParameter {
	
	//units are kept transient; their string forms are what gets stored
	@XmlTransient 
	@Transient
	private Unit parameterUnit;
	/**
	 * The empty default means no unit: the getters treat null and empty strings alike and then
	 * return the object field, which may itself be null.
	 */
	@XmlElement private String parameterUnitStr = "";
	@XmlElement private double parameterLowerLimit;
	@XmlElement private double parameterUpperLimit;
	/**
	 * getSetValResolution reads this number as a value in the standard unit of the set unit, not
	 * in the set unit itself.
	 */
	@XmlElement private double setVal;
	@XmlTransient 
	@Transient
	private Unit setUnit;
	@XmlElement private String setUnitStr = "";
	@XmlTransient 
	@Transient
	private Unit secondUnit;
	@XmlElement private String secondUnitStr = "";
	@XmlElement private double secondParameterLowerLimit;
	@XmlElement private double secondParameterUpperLimit;
	
	
	public DeviceTestParameterNumeric() {
		super();
	}
	
	public DeviceTestParameterNumeric(String name) {
		this.parameterName = name;
	}

	/**
	 * The limits are in the primary unit; the set unit only decides the unit the Resolution
	 * getters convert into.
	 */
	public DeviceTestParameterNumeric(String name, Unit unit, double lowerLimit, double upperLimit, double setVal, Unit setUnit) {
		this.parameterName = name;
		setParameterUnit(unit);
		this.parameterLowerLimit = lowerLimit;
		this.parameterUpperLimit = upperLimit;
		this.setVal = setVal;
		setSetUnit(setUnit);
		
	}
	
	public DeviceTestParameterNumeric(String name, Unit unit, Unit alternateUnit, double lowerLimit, double upperLimit, double alternateLowerLimit, double alternateUpperLimit, double setVal, Unit setUnit) {
		this.parameterName = name;
		setParameterUnit(unit);
		this.parameterLowerLimit = lowerLimit;
		this.parameterUpperLimit = upperLimit;
		setSecondUnit(alternateUnit);
		secondParameterLowerLimit = alternateLowerLimit;
		secondParameterUpperLimit = alternateUpperLimit;
		this.setVal = setVal;
		setSetUnit(setUnit);
		
	}
	
	/**
	 * Copies through the source's getters, so a source that was loaded with only unit strings
	 * yields parsed Unit objects here, and the setters then render them back into strings.
	 */
	public DeviceTestParameterNumeric(DeviceTestParameterNumeric makeCopyOf) {
		this.parameterName = makeCopyOf.getParameterName();
		setParameterUnit(makeCopyOf.getParameterUnit());
		this.parameterLowerLimit = makeCopyOf.getParamterLowerLimitBase();
		this.parameterUpperLimit = makeCopyOf.getParamterUpperLimitBase();
		setSecondUnit(makeCopyOf.getSecondUnit());
		this.secondParameterLowerLimit = makeCopyOf.getSecondParameterLowerLimit();
		this.secondParameterUpperLimit = makeCopyOf.getSecondParameterUpperLimit();
		this.setVal = makeCopyOf.getSetValBase();
		setSetUnit(makeCopyOf.getSetUnit());
	}

	public Unit getParameterUnit() {
		// With the object field null, the unit is parsed from its string on every call and never
		// stored; every capital letter O is replaced by Ω before parsing.
		if(parameterUnit == null && parameterUnitStr != null && !parameterUnitStr.equals("")) {
			return Unit.valueOf(parameterUnitStr.replaceAll("O", "\u03A9"));
		}
		return parameterUnit;
	}

	public void setParameterUnit(Unit parameterUnit) {
		// A null argument clears the object field but keeps the earlier string, so
		// getParameterUnit goes on returning the unit parsed from that string.
		if(parameterUnit != null) {
			parameterUnitStr = parameterUnit.toString();
		}
		this.parameterUnit = parameterUnit;
	}

	public double getParamterLowerLimitBase() {
		return parameterLowerLimit;
	}

	public double getParamterLowerLimitResolution() {
		// Converts the lower limit from the primary unit into the set unit; for example 0.002 with
		// primary unit A and set unit mA gives 2.0.
		return Amount.valueOf(parameterLowerLimit, getParameterUnit()).doubleValue(getSetUnit());
		
	}

	public void setParamterLowerLimit(double paramterLowerLimit) {
		this.parameterLowerLimit = paramterLowerLimit;
	}

	public double getParamterUpperLimitBase() {
		return parameterUpperLimit;
	}

	public double getParamterUpperLimitResolution() {
		// Same conversion as the lower limit, applied to the upper limit.
		return Amount.valueOf(parameterUpperLimit, getParameterUnit()).doubleValue(getSetUnit());
	}

	public void setParamterUpperLimit(double paramterUpperLimit) {
		this.parameterUpperLimit = paramterUpperLimit;
	}

	public double getSetValBase() {
		return setVal;
	}

	public double getSetValResolution() {
		// Wraps setVal in the standard unit and converts to the set unit; for example setVal 0.5
		// with set unit mV is taken as 0.5 V and returned as 500.0.
		return Amount.valueOf(setVal, getSetUnitStandard()).doubleValue(getSetUnit());
	}

	public void setSetVal(double setVal) {
		this.setVal = setVal;
	}

	public Unit getSecondUnit() {
		// Unlike the other two unit getters, this one stores the parsed unit in the field and does
		// not replace O with Ω.
		if(secondUnit==null&&(secondUnitStr!=null&&!"".equals(secondUnitStr))){
			System.out.println("SEcUnitStr: "+secondUnitStr);
			secondUnit  = Unit.valueOf(secondUnitStr);
		}
		return secondUnit;
	}

	public void setSecondUnit(Unit secondUnit) {
		if(secondUnit != null){
			secondUnitStr = secondUnit.toString();
		}
		this.secondUnit = secondUnit;
	}
	
	public double getSecondParameterLowerLimit() {
		return secondParameterLowerLimit;
	}

	public void setSecondParameterLowerLimit(double secondParameterLowerLimit) {
		this.secondParameterLowerLimit = secondParameterLowerLimit;
	}

	public double getSecondParameterUpperLimit() {
		return secondParameterUpperLimit;
	}

	public void setSecondParameterUpperLimit(double secondParameterUpperLimit) {
		this.secondParameterUpperLimit = secondParameterUpperLimit;
	}

	public Unit getSetUnit() {
		// Parses from the string on each call without storing the result, with the same O to Ω
		// replacement as getParameterUnit.
		if(setUnit== null && (setUnitStr != null && !setUnitStr.equals(""))) {
			return Unit.valueOf(setUnitStr.replaceAll("O", "\u03A9"));
		}
		return setUnit;
	}
	
	public Unit getSetUnitStandard() {
		// Returns the standard unit of the set unit, for example V for mV, taking it from the
		// string when the object field is empty.
		if(setUnit== null && (setUnitStr != null && !setUnitStr.equals(""))) {
			return Unit.valueOf(setUnitStr.replaceAll("O", "\u03A9")).getStandardUnit();
		}
		// With neither a string nor a Unit, setUnit is null and the call throws; the catch turns
		// that into a null result.
		try{
			return setUnit.getStandardUnit();
		}catch(Exception e){
			return null;
		}
		
	}

	public void setSetUnit(Unit setUnit) {
		// A null argument keeps the earlier string, as in setParameterUnit.
		if(setUnit != null) {
			setUnitStr = setUnit.toString();
		}
		this.setUnit = setUnit;
	}

}
