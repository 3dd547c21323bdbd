/*
 * Holds one measurement as a pair of doubles, the first value as key and the second as value, and
 * derives a sub-unit and a value in that sub-unit for each. The sub-unit comes from UnitUtils,
 * using the given base unit and the exponent parsed from the value's string form. The sub-unit
 * value is parsed from that string only when a sub-unit was found and the string uses e or E
 * notation; otherwise the raw double is kept.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.telratec.st_caplink.testplan.teststeps.device.utils.UnitUtils;

import javafx.util.Pair;

import javax.measure.unit.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentValues extends Pair<Double,Double> {

    private static final transient Logger log = LoggerFactory.getLogger(CurrentValues.class);

    /**
     * The 0 is never seen by callers, since every constructor path assigns this field.
     */
    private double firstValSubUnitVal = 0;
    private Unit firstValSubUnit;
    private double secSubUnitVal = 0;
    private Unit secValSubUnit;

    public CurrentValues(final Double firstVal, final String firstValStr, final Unit firstValBaseUnit, final Double secVal, final String secValStr, final Unit secValBaseUnit){

        super(firstVal, secVal);

        // A failure in either UnitUtils call is logged by message only and leaves firstValSubUnit
        // null, which sends the value down the raw-double branch below.
        try {
            firstValSubUnit = UnitUtils.getSubUnit(firstValBaseUnit,UnitUtils.getExpFromDoubleString(firstValStr));
        } catch (Exception exe) {
            log.error(exe.getMessage());
        }

        if(firstValSubUnit != null && (firstValStr.contains("e") || firstValStr.contains("E"))) {
            firstValSubUnitVal = UnitUtils.getSubUnitVal(firstValStr);
        } else {
            firstValSubUnitVal = firstVal;
        }

        // Handled on its own, the same way as the first value, so one value can get a sub-unit
        // while the other falls back to its raw double.
        try {
            secValSubUnit = UnitUtils.getSubUnit(secValBaseUnit,UnitUtils.getExpFromDoubleString(secValStr));
        } catch (Exception exe) {
            log.error(exe.getMessage());
        }

        if(secValSubUnit != null && (secValStr.contains("e") || secValStr.contains("E"))) {
            secSubUnitVal = UnitUtils.getSubUnitVal(secValStr);
        } else {
            secSubUnitVal = secVal;
        }
    }

    public Double getFirstVal() {
        return getKey();
    }

    public Double getSecondVal() {
        return getValue();
    }

    public double getFirstValSubUnitVal() {
        return firstValSubUnitVal;
    }

    public Unit getFirstValSubUnit() {
        return firstValSubUnit;
    }

    public double getSecSubUnitVal() {
        return secSubUnitVal;
    }

    public Unit getSecValSubUnit() {
        return secValSubUnit;
    }
}
