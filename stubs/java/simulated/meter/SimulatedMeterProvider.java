/*
 * STAND-IN: a simulated LCR / insulation meter, in place of a vendor's device plugin, which can't
 * be had here. It is not part of the program's jar; the README's start command and the tests put
 * it on the class path. It measures nothing: it computes a reading from the step's own limits and
 * settings, a little off the nominal part value, with a small deterministic deviation.
 */
package simulated.meter;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.Command;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.communication.InterProcessPipe;
import com.telratec.st_caplink.communication.SerialCom;
import com.telratec.st_caplink.communication.TCP_IPCom;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.CurrentValues;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.HighVoltageTest;
import com.telratec.st_caplink.testplan.teststeps.device.ImpedanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationCurrentLeakageTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InsulationResistanceWithDCModeTest;
import com.telratec.st_caplink.testplan.teststeps.device.ResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.TanDTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.util.Pair;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Simulates a measuring device plugin that offers ten test steps. Insulation and high-voltage
 * steps get a test-voltage setting; the rest get frequency and level. The step last passed to
 * setTest is the one startMeasurement runs: it takes five samples 200 ms apart, computed from the
 * step's limits and settings rather than read from an instrument, and adds each to the step's
 * current values on the JavaFX thread. The final pass or fail compares the MAX, MIN or last sample
 * with the limits, where a zero limit means no bound; stopMeasurement or an interrupt ends the run
 * before the next sample, leaving no final result. A loopback server socket, opened on port 5025
 * at construction and reopened when a local TCP/IP interface with another port is selected,
 * answers the test message with the device name and any other line with "OK" and the line's
 * length.
 */
public class SimulatedMeterProvider implements DevicePluginProvider {

    public static final String DEVICE_NAME = "Simulated Meter";
    static final int DEFAULT_PORT = 5025;
    static final int SAMPLES = 5;
    static final long SAMPLE_MILLIS = 200;

    private final DecimalFormat exponent = new DecimalFormat("0.000000E0", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private DeviceInterface selectedInterface = new TCP_IPCom("127.0.0.1", DEFAULT_PORT);
    private volatile DeviceTestStep step;
    private volatile boolean stopped;
    private ServerSocket peer;

    /** Creates no step: a step's constructor looks the plugins up again. */
    public SimulatedMeterProvider() {
        listen(DEFAULT_PORT);
    }

    /**
     * The meter's network side: on 127.0.0.1 at the port of its TCP/IP setting it answers each
     * line, the test message with its name and any other line with "OK" and the line's length.
     */
    private synchronized void listen(int port) {
        if (peer != null && !peer.isClosed() && peer.getLocalPort() == port) {
            return;
        }
        try {
            if (peer != null) {
                peer.close();
            }
            ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
            peer = server;
            Thread acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        Thread answerer = new Thread(() -> answer(client));
                        answerer.setDaemon(true);
                        answerer.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "simulated-meter-" + port);
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            System.err.println("Simulated meter cannot listen on port " + port + ": " + e.getMessage());
        }
    }

    private void answer(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                out.print((line.trim().equals(getTestMessage()) ? getTestMessageResponse() : "OK " + line.length()) + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // the program closed the connection
        }
    }

    @Override
    public String getDeviceName() {
        return DEVICE_NAME;
    }

    @Override
    public String getPluginVersion() {
        return "1.0";
    }

    @Override
    public List<String> getSupportedFirmwareVersions() {
        return Collections.singletonList("1.0");
    }

    @Override
    public Map<String, Command> getSupportedCommands() {
        return Collections.emptyMap();
    }

    @Override
    public List<DeviceInterface> getSupportedInterfaces() {
        List<DeviceInterface> interfaces = new ArrayList<>();
        interfaces.add(new SerialCom());
        interfaces.add(new TCP_IPCom("127.0.0.1", DEFAULT_PORT));
        interfaces.add(new InterProcessPipe());
        return interfaces;
    }

    @Override
    public void setDeviceSettings(List<Pair<String, String>> properties) {
    }

    @Override
    public void setSelectedInterface(DeviceInterface deviceInterface) {
        selectedInterface = deviceInterface;
        if (deviceInterface instanceof TCP_IPCom) {
            TCP_IPCom tcp = (TCP_IPCom) deviceInterface;
            if ("127.0.0.1".equals(tcp.getServerIpAddress()) || "localhost".equals(tcp.getServerIpAddress())) {
                listen(tcp.getPortNr());
            }
        }
    }

    @Override
    public DeviceInterface getSelectedInterface() {
        return selectedInterface;
    }

    @Override
    public List<DeviceTestStep> getProvidedTests() {
        List<DeviceTestStep> tests = new ArrayList<>();
        tests.add(new CapacityTest(this));
        tests.add(new TanDTest(this));
        tests.add(new ESRTest(this));
        tests.add(new ImpedanceTest(this));
        tests.add(new InductanceTest(this));
        tests.add(new ResistanceTest(this));
        tests.add(new InsulationResistanceTest(this));
        tests.add(new InsulationResistanceWithDCModeTest(this));
        tests.add(new InsulationCurrentLeakageTest(this));
        tests.add(new HighVoltageTest(this));
        return tests;
    }

    private static boolean isInsulationOrHighVoltage(TestStep testStep) {
        return testStep instanceof InsulationResistanceTest || testStep instanceof InsulationResistanceWithDCModeTest
                || testStep instanceof InsulationCurrentLeakageTest || testStep instanceof HighVoltageTest;
    }

    @Override
    public List<DeviceTestParameter> getDeviceParameter(TestStep testStep) {
        List<DeviceTestParameter> parameters = new ArrayList<>();
        if (isInsulationOrHighVoltage(testStep)) {
            parameters.add(new DeviceTestParameterNumeric("Test Voltage", SI.VOLT, 1d, 5000d, 500d, SI.VOLT));
        } else {
            parameters.add(new DeviceTestParameterNumeric("Frequency", SI.HERTZ, 20d, 1000000d, 1000d, SI.HERTZ));
            parameters.add(new DeviceTestParameterNumeric("Level", SI.VOLT, 0.01d, 2d, 1d, SI.VOLT));
        }
        return parameters;
    }

    @Override
    public void setTest(DeviceTestStep testStep) {
        step = testStep;
    }

    /**
     * Takes a few samples around the part value the limits describe and hands the result to the
     * step, which stores it.
     */
    @Override
    public boolean startMeasurement() {
        DeviceTestStep testStep = step;
        stopped = false;
        double lower = testStep.getLowerLimitValue();
        double upper = testStep.getUpperLimitValue();
        double nominal = nominal(testStep, lower, upper);
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        double last = 0;
        testStep.setTestStatus("Measuring...");
        for (int i = 0; i < SAMPLES; i++) {
            try {
                Thread.sleep(SAMPLE_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stopped = true;
            }
            if (stopped) {
                return true;
            }
            // a little off the nominal value, and a small deviation that repeats sample by sample
            last = nominal * (1.003 + 0.001 * ((i % 3) - 1));
            min = Math.min(min, last);
            max = Math.max(max, last);
            double second = secondValue(testStep, last);
            CurrentValues values = new CurrentValues(last, exponent.format(last), testStep.getVal1BaseUnit(),
                    second, exponent.format(second), testStep.getVal2BaseUnit());
            Platform.runLater(() -> testStep.getCurrentValues().add(values));
            testStep.setProgressProperty((i + 1) / (double) SAMPLES);
        }
        String mode = testStep.getEvaluatedValueMode();
        double evaluated = "MAX".equals(mode) ? max : "MIN".equals(mode) ? min : last;
        boolean pass = (lower == 0 || evaluated >= lower) && (upper == 0 || evaluated <= upper);
        testStep.setFinalTestResult(new FinalDeviceTestResults(pass, min, max, last, mode,
                testStep.getVal1BaseUnit(), testStep.getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
        return true;
    }

    /** The part value the limits describe, or a typical part of the step's kind without limits. */
    static double nominal(DeviceTestStep testStep, double lower, double upper) {
        if (lower != 0 && upper != 0) {
            return (lower + upper) / 2;
        } else if (lower != 0) {
            return lower * 1.1;
        } else if (upper != 0) {
            return upper * 0.9;
        }
        double voltage = setting(testStep, "Test Voltage", 500d);
        if (testStep instanceof CapacityTest) {
            return 4.7e-6;
        } else if (testStep instanceof TanDTest) {
            return 0.01;
        } else if (testStep instanceof InductanceTest) {
            return 1e-3;
        } else if (testStep instanceof InsulationResistanceTest || testStep instanceof InsulationResistanceWithDCModeTest) {
            return 1e9;
        } else if (testStep instanceof InsulationCurrentLeakageTest || testStep instanceof HighVoltageTest) {
            return voltage / 1e9;
        }
        return 100d; // ESR, impedance, resistance
    }

    /** D of a capacitor, C for a tan D step, the test voltage for insulation and HV steps. */
    static double secondValue(DeviceTestStep testStep, double first) {
        if (isInsulationOrHighVoltage(testStep)) {
            return setting(testStep, "Test Voltage", 500d);
        } else if (testStep instanceof TanDTest) {
            return 4.7e-6;
        }
        return 0.0005 * setting(testStep, "Frequency", 1000d) / 1000d;
    }

    private static double setting(DeviceTestStep testStep, String name, double otherwise) {
        for (DeviceTestParameter parameter : testStep.getTestParameters()) {
            if (name.equals(parameter.getParameterName()) && parameter instanceof DeviceTestParameterNumeric) {
                return ((DeviceTestParameterNumeric<?>) parameter).getSetValBase();
            }
        }
        return otherwise;
    }

    @Override
    public void stopMeasurement() {
        stopped = true;
    }

    @Override
    public String getFirstValCaption(TestStep testStep) {
        if (testStep instanceof CapacityTest) {
            return "C";
        } else if (testStep instanceof TanDTest) {
            return "D";
        } else if (testStep instanceof InductanceTest) {
            return "L";
        } else if (testStep instanceof ImpedanceTest) {
            return "Z";
        } else if (testStep instanceof ESRTest) {
            return "ESR";
        } else if (testStep instanceof InsulationCurrentLeakageTest || testStep instanceof HighVoltageTest) {
            return "I";
        }
        return "R";
    }

    @Override
    public String getSecondValCaption(TestStep testStep) {
        if (isInsulationOrHighVoltage(testStep)) {
            return "U";
        } else if (testStep instanceof TanDTest) {
            return "C";
        }
        return "D";
    }

    @Override
    public String getTestMessage() {
        return "*IDN?";
    }

    @Override
    public String getTestMessageResponse() {
        return DEVICE_NAME;
    }
}
