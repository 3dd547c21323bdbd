/*
 * Drives a device over a serial port through jSerialComm. Port, baud rate, delimiters and
 * post-send delay come from the constructors or setters, and the baud rate is applied when
 * openPort runs. openPort attaches a listener that turns each delimited chunk into a message with
 * CR and LF removed and appends it to deviceMessages, which pop, get and clear read. Each send
 * adds the send delimiter, writes UTF-8 bytes and then blocks for the delay. testConnection opens
 * the port, sends a probe, polls for up to 2 s, closes the port and checks the replies;
 * tryAutoDetect repeats it over ports and standard baud rates and saves the first match.
 */
package com.telratec.st_caplink.communication;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;
import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.spi.DevicePluginProvider;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerialCom extends DeviceInterface {

    private final static Logger logger = Logger.getLogger(SerialCom.class.getName());
    /**
     * Baud rates tryAutoDetect tries on each port, in this order; a narrower set than getBaudrates
     * offers.
     */
    int[] standardBaudrates = {9600, 19200, 115200};
    SerialPort port = null;

    /**
     * Held as real control characters; the setters turn the escaped forms from getDelimiters into
     * them. Only the first character of the receive delimiter splits incoming data, see
     * getMessageDelimiter.
     */
    String delimiterToSend = "\n";
    String delimiterToReceive = "\n";
    int baudrate = 9600;
    /**
     * Milliseconds each send blocks the caller after writing; 500 by default, while saveSettings
     * stores 50.
     */
    long delayAfterSend = 500;

    public static final char CR = '\r';
    public static final char LF = '\n';

    /**
     * Filled by the listener on jSerialComm's event thread and read by callers, hence a
     * copy-on-write list; getAllMessages hands out this live list, so callers see later additions
     * and clears.
     */
    List<String> deviceMessages = new CopyOnWriteArrayList<>();
    
    public SerialCom(String portName, int baudrate, String delimiterToSend, String delimiterToReceive, long delayAfterSend) {
        setPort(portName);
        setBaudrate(baudrate);
        setDelimiterToSend(delimiterToSend);
        setDelimiterToReceive(delimiterToReceive);
        setDelayAfterSend(delayAfterSend);
    }

    public SerialCom(String portName, int baudrate) {
        setPort(portName);
        setBaudrate(baudrate);
    }

    public SerialCom(String portName) {
        setPort(portName);
    }
    
    public SerialCom() {

    }

    public static Integer[] getBaudrates() {
        return new Integer[]{4800,9600,14400,19200,28800,38400,57600,115200};
    }

    /**
     * Escaped two-character forms for display and storage; the delimiter setters turn \n and \r
     * into real LF and CR, so "\r\n" becomes CR LF.
     */
    public static String[] getDelimiters() {
        return new String[]{"\\n","\\r","\\r\\n"};
    }

    public void setPort(String portName) {
        try {
            this.port = SerialPort.getCommPort(portName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to get comm port", e);
            this.port = SerialPort.getCommPorts()[0];
        }
    }

    /**
     * Registers a new listener, applies the baud rate, holds DTR low and RTS high, and only then
     * opens the port; with no port set it throws instead.
     */
    public void openPort() throws Exception {
        if (this.port != null) {
            MessageListener listener = new MessageListener();
            this.port.addDataListener(listener);

            this.port.setBaudRate(this.baudrate);
            this.port.clearDTR();
            this.port.setRTS();
            this.port.openPort();
        } else {
            throw new Exception("No Serial Port is set!");
        }
    }
    @Override
    public boolean isConnected() {
        return this.port.isOpen();
    }

    public void closePort() {
        this.port.removeDataListener();
        this.port.closePort();
    }

    public void setDelimiterToSend(String delimiterToSend) {
        // An empty delimiter is refused and the previous value kept, which getMessageDelimiter
        // relies on because it reads charAt(0).
        if (delimiterToSend.length() >= 1) {
            this.delimiterToSend = delimiterToSend.replace("\\n", "\n").replace("\\r", "\r");
        } else {
            logger.info("Delimiters must have a min length of 1!");
        }
    }

    public void setDelimiterToReceive(String delimiterToReceive) {
        if (delimiterToReceive.length() >= 1) {
            this.delimiterToReceive = delimiterToReceive.replace("\\n", "\n").replace("\\r", "\r");
        } else {
            logger.info("Delimiters must have a min length of 1!");
        }
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public void setDelayAfterSend(long delay) {
        this.delayAfterSend = delay;
    }

    public static String[] getAllSerialPorts() {
        ArrayList<String> allPorts = new ArrayList<>();

        for (SerialPort port : SerialPort.getCommPorts()) {
            allPorts.add(port.getSystemPortName());
        }

        return allPorts.toArray(new String[0]);
    }

    private void setUpLoggingToFile() {
    }

    private void closeLogFile() {
    }

    @Override
    public void sendMessage(String msg) {
        // The delimiter is added before encoding, so it is also part of the logged text; with the
        // defaults, "ID?" goes out as the bytes of "ID?\n".
        msg += this.delimiterToSend;
        byte[] bytesToWrite = msg.getBytes(StandardCharsets.UTF_8);
        this.port.writeBytes(bytesToWrite, bytesToWrite.length);
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        logger.info("[" + timestamp + "] ->" + msg);

        try {
            Thread.sleep(this.delayAfterSend);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "sendMessage interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void sendMessageRaw(byte[] msg) {
        this.port.writeBytes(msg, msg.length);
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        logger.info("[" + timestamp + "] ->" + msg);

        try {
            Thread.sleep(this.delayAfterSend);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "sendMessageRaw interrupted", e);
            Thread.currentThread().interrupt();
        }
    }
    
    @Override
    public String popLastMessage() {
        if (this.deviceMessages.size() == 0) {
            return "";
        }
        
        String lastMsg = Iterables.getLast(this.deviceMessages);
        // Strings compare by content, so the last equal entry is removed, not an earlier one.
        this.deviceMessages.remove(this.deviceMessages.lastIndexOf(lastMsg));
        return lastMsg;
    }

    @Override
    public List<String> getAllMessages() {
        return this.deviceMessages;
    }

    @Override
    public void clearMessages() {
        this.deviceMessages.clear();
    }

    @Override
    public boolean testConnection(String testMsg, String testMsgResponse) {
        try {
            // A failure to open is only logged; the probe is still sent.
            openPort();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to open port for testing connection", e);
        }
        // Old messages are dropped so that only replies to this probe count.
        clearMessages();
        sendMessage(testMsg);
        // Polls every 250 ms until a message arrives or 2 s pass, at most eight rounds. Steps of
        // 0.25 are exact in binary, so timeout equals exactly 1.0 on the fifth round (2.0, 1.75,
        // 1.5, 1.25, 1.0), which is when the extra resends below fire.
        double timeout = 2.0;

        while ((timeout > 0) && getAllMessages().isEmpty()) {
            try {
                Thread.sleep(250);
                // When the expected response contains "DB622", each round sends an empty line
                // (just the send delimiter); when it contains "Matrix", each round resends the
                // probe, and on the fifth round DTR is first raised for over 2 s with one more
                // probe sent while it is high.
                if (testMsgResponse.contains("DB622")) {
                    sendMessage("");
                } else if (testMsgResponse.contains("Matrix")) {
                    if (timeout == 1.0) {
                        this.port.setDTR();
                        logger.info("Set DTR");
                        Thread.sleep(2000);
                        sendMessage(testMsg);
                        Thread.sleep(50);
                        this.port.clearDTR();
                    }
                    sendMessage(testMsg);
                }
                // On the fifth round the probe is resent once more for every kind of device.
                if (timeout == 1.0) {
                    sendMessage(testMsg);
                }
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "testConnection interrupted", e);
                Thread.currentThread().interrupt();
            }
            timeout -= 0.25;
        }

        // A final 250 ms pause gives a late reply time to reach the list before the port closes
        // and the listener is removed.
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "testConnection sleep interrupted", e);
            Thread.currentThread().interrupt();
        }

        closePort();

        // Passes when any stored message contains the expected response, or that response with
        // every "ST" turned into "TH"; expecting "ST-OK" also accepts "TH-OK". Messages are
        // cleared either way.
        if (!getAllMessages().isEmpty() && (deviceMsgsContain(testMsgResponse) || deviceMsgsContain(testMsgResponse.replace("ST", "TH")))) {
            clearMessages();
            return true;
        } else {
            clearMessages();
            return false;
        }

    }

    public static void saveSettings(DevicePluginProvider pluginProvider, String cmbPort, String cmbBaudrate, String cmbDelimiter) {
        // One delimiter serves for both sending and receiving, and the delay is fixed at 50 ms.
        // The stored value joins the serial type, port, baud rate, the delimiter twice and 50 with
        // semicolons, for example ...;COM3;9600;\n;\n;50, under pluginProvider.<device name>.com.
        pluginProvider.setSelectedInterface(new SerialCom(cmbPort, Integer.parseInt(cmbBaudrate), cmbDelimiter, cmbDelimiter, 50));
        ST_Caplink.saveProperty("pluginProvider." + pluginProvider.getDeviceName() + ".com",
                DeviceInterface.getDeviceCommuncation(DeviceCommuncationType.SERIAL).toString() + ";" + cmbPort + ";" + cmbBaudrate + ";" + cmbDelimiter + ";" + cmbDelimiter + ";" + "50");
    }
    
    private boolean deviceMsgsContain(String val) {
        return this.deviceMessages.stream()
                .anyMatch(msg -> msg.contains(val));
    }

    @Override
    public void connectToInterface() {
        try {
            this.openPort();
            this.clearMessages();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to connect to interface", e);
        }
    }

    /**
     * Pulses DTR high for 100 ms and back low; errors are only logged.
     */
    public void setDTR() {
        try {
            this.port.setDTR();
            Thread.sleep(100);
            this.port.clearDTR();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to set DTR", e);
        }
    }

    @Override
    public boolean tryAutoDetect(DevicePluginProvider pluginProvider, String testMsg, String testMsgResponse) {
        
        // Each listed port is tried at each standard baud rate, and the first pair whose test
        // passes is saved and ends the search. The receive delimiter is turned back into its
        // escaped form first, so CR LF is saved as \r\n.
        for (SerialPort serialPort : SerialPort.getCommPorts()) {
            this.setPort(serialPort.getSystemPortName());
            for (int standardBaudrate : this.standardBaudrates) {
                this.setBaudrate(standardBaudrate);
                logger.info("Trying baudrate: " + standardBaudrate + " and port (getSystemPortName): " + serialPort.getSystemPortName() + "port.toString(): " + this.port.toString());
                
                if (this.testConnection(testMsg, testMsgResponse)) {
                    SerialCom.saveSettings(pluginProvider, serialPort.getSystemPortName(), String.valueOf(standardBaudrate), this.delimiterToReceive.replace("\n", "\\n").replace("\r", "\\r"));
                    return true;
                } else {
                    this.closePort();
                }
            }
        }
        
        return false;
    }
    
    @Override
    public void disconnectToInterface() {
        this.clearMessages();
        this.closePort();
    }

    @Override
    public String toString() {
        return "Serial";
    }

    private final class MessageListener implements SerialPortMessageListener {
        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
        }

        @Override
        public byte[] getMessageDelimiter() {
            // Only the first delimiter character ends a message, cast to one byte. With CR LF the
            // data splits at CR, and the LF starts the next chunk, where serialEvent strips it.
            return new byte[] {(byte) SerialCom.this.delimiterToReceive.charAt(0)};
        }

        @Override
        public boolean delimiterIndicatesEndOfMessage() {
            // True makes the delimiter close a message, so each event carries one message that
            // ends in it.
            return true;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            // Strip all line break characters from the message
            byte[] delimitedMessage = event.getReceivedData();
            String message = new String(delimitedMessage, StandardCharsets.UTF_8).replace("\n", "").replace("\r", "");
            SerialCom.this.deviceMessages.add(message);
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
            SerialCom.logger.info("[" + timestamp + "] <-" + message);
        }
    }
}
