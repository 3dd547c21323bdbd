/*
 * Device step for discharging a capacitor. After the base constructor has built the parameters, it
 * strips out the upper and lower limits and any Function parameter. It names itself in lists by
 * its Testname parameter.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@XmlRootElement(name = "discharge")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "dischargecapacitor")
@PrimaryKeyJoinColumn(name="step_id")
public class Discharge extends DeviceTestStep {


    public Discharge(){
        super();
        // The base no-arg constructor adds no parameters of its own, so here init only removes
        // what the list already holds.
        init();
    }


    public Discharge(final DevicePluginProvider pluginProvider){
        super(pluginProvider);

        init();

    }

    // a discharge step has no limits and no function selection
    private void init(){

        // These locals shadow the inherited limit fields, which stay set. Because the limits leave
        // the list, rereferenceLimits at test start sets those fields to null unless Category 2
        // limits exist, and the limit values then read 0.
        DeviceTestParameterNumeric upperLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Upper Limit".equals(deviceParameter.getParameterName()))).orNull();
        DeviceTestParameterNumeric lowerLimit = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Lower Limit".equals(deviceParameter.getParameterName()))).orNull();

        DeviceTestParameterList config = (DeviceTestParameterList) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Function".equals(deviceParameter.getParameterName()))).orNull();
        if(config != null)
            getTestParameters().remove(config);

        // Either lookup may be null; removing null only affects null entries, if there are any.
        getTestParameters().removeAll(Arrays.asList(upperLimit, lowerLimit));

    }





    @Override
    public String toString() {
        DeviceTestParameterText namePar = (DeviceTestParameterText) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Testname".equals(deviceParameter.getParameterName()))).orNull();
        String name = namePar != null ? namePar.getTextValue() : "";
        // A missing parameter, a null text and an empty text all give [Discharge]; a name such as
        // Cap A gives "Cap A [DISCH]".
        if (null == name || name.equals("")) {
            return "[Discharge]";
        } else {
            return name + " [DISCH]";
        }

    }
}
