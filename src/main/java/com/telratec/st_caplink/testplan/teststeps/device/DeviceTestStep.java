/*
 * Abstract base for device measurement steps that ties each step to a device plugin found by name,
 * persisted through JPA in a joined table keyed by step_id and through JAXB. Construction builds
 * the parameter list, an observable measurement list whose listener tracks the last measurement,
 * and JavaFX status and progress properties. A run starts with startTest, which ensures a run ID,
 * rebinds the limit fields to the current parameter list, hands the step to the plugin and starts
 * measuring. setFinalTestResult later records and stores the outcome. getDeviceTestStep maps each
 * test type to a subclass constructor.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.events.EventTestPlanRunning;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.measure.unit.Unit;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@XmlRootElement(name = "deviceTestStep")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "deviceteststep")
@PrimaryKeyJoinColumn(name="step_id")
public abstract class DeviceTestStep extends TestStep {

    public enum DeviceTestType {
        CAPACITY,
        CAPACITYSORTER,
        INDUCTANCE,
        HIGHVOLTAGE,
        INSULATIONRESISTANCE,
        INSULATIONCURRENT,
        SETRELAISMATRIX,
        RESETSORTER,
        SETSORTER,
        CHARGECAPACITOR,
        DISCHARGECAPACITOR,
        CORRECTION,
        TAND,
        PRINTLABEL,
        WAITFORDEVICEEVENT,
        WAITFORSTART,
        RESISTANCE,
        TURNRATIO,
        VOLTAGESCOPE,
        INSULATIONRESISTANCEWITHDCMODE,
        SETDIGITALOUTPUT,
        SETDIGITALOUTPUTRESULT,
        IMPEDANCE,
        ESR
    }

    /**
     * Read by the UI through getTestStatus; every write goes through setTestStatus so that it
     * happens on the JavaFX application thread.
     */
    @XmlTransient
    @Transient
    private final SimpleStringProperty testStatus;

    @XmlTransient
    @Transient
    private final DoubleProperty progressProperty;

    /**
     * Taken from the application-wide bus when the step is created; in this class only stopTest
     * posts to it.
     */
    @XmlTransient
    @Transient
    private final EventBus eventBus = ST_Caplink.getEventBus();

    /**
     * Built with a wide symmetric range, but rereferenceLimits may replace this field, so other
     * code should read it through the field each time rather than keep its own reference.
     */
    @XmlTransient
    @Transient
    protected DeviceTestParameterNumeric upperLimit = new DeviceTestParameterNumeric("Upper Limit",null,-1.7976931348623156E300,1.7976931348623156E300,0,null);

    @XmlTransient
    @Transient
    protected DeviceTestParameterNumeric lowerLimit = new DeviceTestParameterNumeric("Lower Limit",null,-1.7976931348623156E300,1.7976931348623156E300,0,null);

    /**
     * Unlike the limits it is not XmlTransient, so with field access JAXB writes it; the choices
     * are LAST, MAX and MIN, with LAST preselected.
     */
    @Transient
    protected DeviceTestParameterList evaluatedValue = new DeviceTestParameterList("Evaluated Value", Arrays.asList("LAST", "MAX", "MIN"), "LAST");

    /**
     * Every change to this list fires the listener set up in the constructors, which updates
     * lastMeasurement.
     */
    @XmlTransient
    @Transient
    protected ObservableList<CurrentValues> measurementValues;

    @XmlTransient
    @Transient
    private DevicePluginProvider pluginProvider;

    /**
     * Only stored and returned here, through setTestProgressThread and getTestProgressThread.
     */
    @XmlTransient
    @Transient
    private Thread testProgressThread;

    @XmlTransient
    @Transient
    private Unit val2BaseUnit;

    @XmlTransient
    @Transient
    private CurrentValues lastMeasurement;

    /**
     * The one field here persisted by both JPA and JAXB; the plugin provider itself is not stored
     * and is looked up again from this name.
     */
    @XmlElement
    private String pluginProviderName;

    protected DeviceTestStep(final DevicePluginProvider pluginProvider){
        super();
        this.pluginProvider = pluginProvider;
        // setPluginProviderName also looks the provider up by the name it reports, so the instance
        // passed in is replaced by the registry's result.
        setPluginProviderName(pluginProvider.getDeviceName());
        measurementValues = FXCollections.observableList(new ArrayList<>());
        // After any change the last element becomes lastMeasurement. If the list is empty
        // afterwards, the first element added by the change is tried instead, and any exception,
        // for example when none was added, is printed while lastMeasurement keeps its old value.
        measurementValues.addListener((ListChangeListener<CurrentValues>) change -> {
            try{
                if(!Iterables.isEmpty(measurementValues)){
                    lastMeasurement = Iterables.getLast(measurementValues);
                } else {
                    if(change.next()){
                        lastMeasurement = change.getAddedSubList().get(0);
                    }
                }
            } catch (Exception ignored){
                ignored.printStackTrace();
            }
        });

        testStatus = new SimpleStringProperty();

        progressProperty = new SimpleDoubleProperty();
        // Platform.runLater needs the JavaFX toolkit to be running, so a step can only be built
        // once it has started.
        setTestStatus("Connecting...");

        // add basic test parameters
        addToTestParameters(new DeviceTestParameterText("Testname", ""));
        // Builds the list in this order: Testname, then the plugin's own parameters, then lower
        // limit, upper limit and evaluated value. The limits added are the same instances as the
        // fields, which keeps the getters and the list in step until the list is replaced.
        addAllToTestParameters(pluginProvider.getDeviceParameter(this));
        addAllToTestParameters(Arrays.asList(lowerLimit, upperLimit, evaluatedValue));
    }

    /**
     * Sets up the same listener and properties as the other constructor but adds no test
     * parameters. The provider lookup uses whatever pluginProviderName holds at this point, and
     * getPluginProvider retries while the result is null.
     */
    public DeviceTestStep(){
        super();
        // FIXME: getPluginProviderName() is null right here
        this.pluginProvider = DevicePluginManagerSingleton.getInstance().getDevicePluginByName(getPluginProviderName());

        measurementValues = FXCollections.observableList(new ArrayList<>());
        // Same tracking as in the other constructor, except that exceptions in the fallback branch
        // are dropped without any output.
        measurementValues.addListener((ListChangeListener<CurrentValues>) change -> {

            if(!Iterables.isEmpty(measurementValues)){
                lastMeasurement = Iterables.getLast(measurementValues);
            } else {
                try{
                    if(change.getAddedSize() > 0) {
                        lastMeasurement = change.getAddedSubList().get(0);
                    }
                }catch (Exception ignored){
                    //if last element was removed
                }
            }
        });

        testStatus = new SimpleStringProperty();

        progressProperty = new SimpleDoubleProperty();
        setTestStatus("Connecting...");

    }

    /**
     * Builds the type-to-constructor map on each call and applies the chosen constructor to the
     * provider. A type without an entry maps to a function returning null, so the caller gets null
     * rather than an exception. Example: DISCHARGECAPACITOR yields a new Discharge built with the
     * given provider.
     */
    public static DeviceTestStep getDeviceTestStep(final DeviceTestType testType, final DevicePluginProvider pluginProvider){

        Function<? super DevicePluginProvider, ? extends DeviceTestStep> supplier;
        final Map<DeviceTestType, Function<? super DevicePluginProvider, ? extends DeviceTestStep>>
                DEVICE_TEST_TYPE_TO_SUPPLIER = Map.ofEntries(
                        Map.entry(DeviceTestType.CAPACITY, (Function<DevicePluginProvider, DeviceTestStep>) CapacityTest::new),
                        Map.entry(DeviceTestType.INDUCTANCE, (Function<DevicePluginProvider, DeviceTestStep>) InductanceTest::new),
                        Map.entry(DeviceTestType.HIGHVOLTAGE, (Function<DevicePluginProvider, DeviceTestStep>) HighVoltageTest::new),
                        Map.entry(DeviceTestType.INSULATIONRESISTANCE, (Function<DevicePluginProvider, DeviceTestStep>) InsulationResistanceTest::new),
                        Map.entry(DeviceTestType.INSULATIONCURRENT, (Function<DevicePluginProvider, DeviceTestStep>) InsulationCurrentLeakageTest::new),
                        Map.entry(DeviceTestType.SETRELAISMATRIX, (Function<DevicePluginProvider, DeviceTestStep>) SetRelaisMatrix::new),
                        Map.entry(DeviceTestType.CHARGECAPACITOR, (Function<DevicePluginProvider, DeviceTestStep>) ChargeCapacitor::new),
                        Map.entry(DeviceTestType.DISCHARGECAPACITOR, (Function<DevicePluginProvider, DeviceTestStep>) Discharge::new),
                        Map.entry(DeviceTestType.CORRECTION, (Function<DevicePluginProvider, DeviceTestStep>) Correction::new),
                        Map.entry(DeviceTestType.TAND, (Function<DevicePluginProvider, DeviceTestStep>) TanDTest::new),
                        Map.entry(DeviceTestType.PRINTLABEL, (Function<DevicePluginProvider, DeviceTestStep>) PrintLabelStep::new),
                        Map.entry(DeviceTestType.WAITFORDEVICEEVENT, (Function<DevicePluginProvider, DeviceTestStep>) WaitForDeviceEventStep::new),
                        Map.entry(DeviceTestType.CAPACITYSORTER, (Function<DevicePluginProvider, DeviceTestStep>) CapacityTestSorter::new),
                        Map.entry(DeviceTestType.SETSORTER, (Function<DevicePluginProvider, DeviceTestStep>) SetSorterStep::new),
                        Map.entry(DeviceTestType.RESETSORTER, (Function<DevicePluginProvider, DeviceTestStep>) ResetSorterStep::new),
                        Map.entry(DeviceTestType.WAITFORSTART, (Function<DevicePluginProvider, DeviceTestStep>) WaitForStartSignal::new),
                        Map.entry(DeviceTestType.RESISTANCE, (Function<DevicePluginProvider, DeviceTestStep>) ResistanceTest::new),
                        Map.entry(DeviceTestType.TURNRATIO, (Function<DevicePluginProvider, DeviceTestStep>) TurnRatioTest::new),
                        Map.entry(DeviceTestType.VOLTAGESCOPE, (Function<DevicePluginProvider, DeviceTestStep>) VoltageCurveTest::new),
                        Map.entry(DeviceTestType.INSULATIONRESISTANCEWITHDCMODE, (Function<DevicePluginProvider, DeviceTestStep>) InsulationResistanceWithDCModeTest::new),
                        Map.entry(DeviceTestType.SETDIGITALOUTPUT, (Function<DevicePluginProvider, DeviceTestStep>) SetDigitalOutput::new),
                        Map.entry(DeviceTestType.SETDIGITALOUTPUTRESULT, (Function<DevicePluginProvider, DeviceTestStep>) SetDigitalOutputResult::new),
                        Map.entry(DeviceTestType.IMPEDANCE, (Function<DevicePluginProvider, DeviceTestStep>) ImpedanceTest::new),
                        Map.entry(DeviceTestType.ESR, (Function<DevicePluginProvider, DeviceTestStep>) ESRTest::new)
        );

        supplier = DEVICE_TEST_TYPE_TO_SUPPLIER.getOrDefault(testType, devicePluginProvider -> null);
        return supplier.apply(pluginProvider);

    }

    @Override
    public void stopTest() {
        // Goes through getPluginProvider, so a provider not yet resolved is looked up by name
        // first.
        getPluginProvider().stopMeasurement();
        // de-activate UI elements which should only be activated, if the test is running
        eventBus.post(new EventTestPlanRunning(false, false, false));
    }

    /**
     * Rebinds the limit and evaluated-value fields to the instances now in the parameter list,
     * found by parameter name, so the values edited in the list are the ones the limit getters
     * read. Each limit falls back to its Category 2 name when the main name is missing.
     */
    public void rereferenceLimits(){
        DeviceTestParameterNumeric upLmt = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Upper Limit".equals(deviceParameter.getParameterName()))).orNull();
        DeviceTestParameterNumeric lwLmt = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Lower Limit".equals(deviceParameter.getParameterName()))).orNull();

        if(upLmt == null){
            upLmt = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Category 2 - Up Limit".equals(deviceParameter.getParameterName()))).orNull();
        }

        if(lwLmt == null){
            lwLmt = (DeviceTestParameterNumeric) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Category 2 - Low Limit".equals(deviceParameter.getParameterName()))).orNull();
        }

        // The comparison is by reference. When either differs, both limits are replaced together,
        // becoming null when no name matched, after which the limit value getters return 0.
        if(upperLimit != upLmt || lowerLimit != lwLmt) {
            upperLimit = upLmt;
            lowerLimit = lwLmt;
        }

        DeviceTestParameterList evalVal = (DeviceTestParameterList) Iterables.tryFind(getTestParameters(), (deviceParameter -> "Evaluated Value".equals(deviceParameter.getParameterName()))).orNull();
        // Unlike the limits, the evaluated-value field keeps its previous instance when no
        // parameter of that name exists.
        if(evalVal != null) {
            evaluatedValue = evalVal;
        }
    }

    /**
     * Returns the live observable list, not a copy; adding to it drives the listener that updates
     * lastMeasurement.
     */
    public ObservableList<CurrentValues> getCurrentValues(){
        return measurementValues;
    }

    public DevicePluginProvider getPluginProvider() {
        // Resolves lazily: while the field is null, each call asks the plugin registry again by
        // name, so a provider found later is still picked up.
        if(pluginProvider == null)
            pluginProvider = DevicePluginManagerSingleton.getInstance().getDevicePluginByName(getPluginProviderName());
        return pluginProvider;
    }

    /**
     * @return limit as double
     */
    public double getLowerLimitValue(){
        // getSetValBase gives the value in the base unit; a missing limit reads as 0.
        if(lowerLimit != null)
            return lowerLimit.getSetValBase();
        return 0D;
    }

    public void setLowerLimitValue(double lowerLimit) {
        this.lowerLimit.setSetVal(lowerLimit);
    }

    public double getUpperLimitValue(){

        if(upperLimit != null)
            return upperLimit.getSetValBase();
        return 0D;
    }

    public void setUpperLimitValue(double upperLimit) {
        this.upperLimit.setSetVal(upperLimit);
    }

    public DeviceTestParameterNumeric getUpperLimit() {
        return upperLimit;
    }

    public double getLowerLimitSecParValue() {
        return lowerLimit.getSecondParameterLowerLimit();
    }

    public void setLowerLimitSecParValue(double lowerLimitSecPar) {
        this.lowerLimit.setSecondParameterLowerLimit(lowerLimitSecPar);
    }

    public DeviceTestParameterNumeric getLowerLimit() {
        return lowerLimit;
    }

    public double getUpperLimitSecParValue() {
        return upperLimit.getSecondParameterUpperLimit();
    }

    public void setUpperLimitSecParValue(double upperLimitSecPar) {
        this.upperLimit.setSecondParameterUpperLimit(upperLimitSecPar);
    }

    @Override
    public void setFinalTestResult(final FinalDeviceTestResults finalTestResult) {

        // Given a result, this sets PASSED or FAILED on the JavaFX thread, links result and step
        // both ways, keeps the result and stores it through the DAO factory; a null argument only
        // clears the kept result.
        if(null != finalTestResult){
            Platform.runLater(() -> setTestStatus(finalTestResult.getResult() ? "PASSED" : "FAILED"));
            finalTestResult.setTestStep(this);
            this.finalTestResult = finalTestResult;
            ST_Caplink.getTheDAOFactory().createObject(finalTestResult);

            // For a test plan whose name starts with "SingleStep - ", the run ID goes back to 0,
            // so the next startTest generates a fresh run ID for it.
            if (getTestplan().toString().startsWith("SingleStep - ")) {
                getTestplan().setRunID(0);
            }
        } else {
            this.finalTestResult = null;
        }

    }

    public Thread getTestProgressThread() {
        return testProgressThread;
    }

    /**
     *
     * save the control object, to abort the running test
     *
     **/
    public void setTestProgressThread(Thread testProgressThread) {
        this.testProgressThread = testProgressThread;
    }

    @Override
    public SimpleStringProperty getTestStatus() {
        return testStatus;
    }

    @Override
    public void setTestStatus(String testStatus) {
        // Deferred to the JavaFX thread, so getTestStatus can still show the old value right after
        // this returns; updates posted this way run in the order they were posted.
        Platform.runLater(() -> this.testStatus.setValue(testStatus));
    }

    @Override
    public DoubleProperty getProgressProperty() {
        return progressProperty;
    }

    public void setProgressProperty(Double progressInPercent) {
        // Applied on the JavaFX thread, like setTestStatus.
        Platform.runLater(() -> progressProperty.setValue(progressInPercent));
    }

    @XmlTransient
    @Transient
    private Unit val1BaseUnit;

    public Unit getVal1BaseUnit() {

        // Prefers the standard unit of the lower limit's unit, then that of the upper limit, and
        // only then the stored field; for example, a lower limit set in microfarads yields farads.
        if(lowerLimit != null && lowerLimit.getSetUnit() != null)
            return lowerLimit.getSetUnit().getStandardUnit();
        else if(upperLimit != null && upperLimit.getSetUnit() != null)
            return upperLimit.getSetUnit().getStandardUnit();

        return val1BaseUnit;
    }

    public void setVal1BaseUnit(Unit val1BaseUnit) {
        // Writes into the lower limit when it exists, so the stored field is only returned when
        // both limits are absent or have no unit.
        if(lowerLimit != null)
            lowerLimit.setSetUnit(val1BaseUnit);
        else
            this.val1BaseUnit = val1BaseUnit;
    }

    public Unit getVal2BaseUnit() {
        return val2BaseUnit;
    }

    public void setVal2BaseUnit(Unit val2BaseUnit) {
        this.val2BaseUnit = val2BaseUnit;
    }

    public CurrentValues getLastMeasurement() {
        return lastMeasurement;
    }

    @Override
    public void setTestParameters(List<DeviceTestParameter> testParameters) {
        // Replaces the list reference only; the limit fields keep pointing at the old instances
        // until rereferenceLimits runs, which startTest does before measuring.
        this.testParameters = testParameters;
    }

    public String getVal1Caption(){
        // Re-resolves the plugin by name on every call, whereas getVal2Caption resolves it only
        // while pluginProvider is still unset.
        pluginProvider = DevicePluginManagerSingleton.getInstance().getDevicePluginByName(getPluginProviderName());
        return pluginProvider.getFirstValCaption(this);
    }

    public String getVal2Caption(){
        return getPluginProvider().getSecondValCaption(this);
    }

    public String getPluginProviderName() {
        return pluginProviderName;
    }

    public void setPluginProviderName(String pluginProviderName) {
        this.pluginProviderName = pluginProviderName;
        // Setting the name also resolves the provider at once; if the result is null,
        // getPluginProvider retries the lookup later.
        pluginProvider = DevicePluginManagerSingleton.getInstance().getDevicePluginByName(getPluginProviderName());
    }

    public String getEvaluatedValueMode(){
        // One of LAST, MAX or MIN, as offered by the list parameter.
        return evaluatedValue.getChosenVal();
    }

    @Override
    public boolean startTest() {
        // in case of singleton test - these tests won't have a run ID ...
        if(getTestplan().getRunID() == 0)
            getTestplan().setRunID(ST_Caplink.getTheDAOFactory().generateRunID());

        // before the test is running, try to re-reference the limits
        rereferenceLimits();

        // run the test
        getPluginProvider().setTest(this);
        setTestStatus("Connecting...");
        // setTest comes before startMeasurement, so the plugin already has this step when
        // measuring begins; the plugin's start result is returned unchanged.
        return getPluginProvider().startMeasurement();

    }

}
