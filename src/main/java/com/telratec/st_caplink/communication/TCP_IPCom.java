/*
 * Talks to a device as a TCP client. connectToInterface opens a socket to the stored address and
 * port, wraps its streams in a line reader and an autoflushing writer, sets the connected flag and
 * starts a daemon thread that stores each received line as bytes in deviceMessages. sendMessage
 * writes one LF-ended line through the writer, while sendMessageRaw writes bytes straight to the
 * socket; both then block for delayAfterSend. disconnectToInterface clears the flag at once and
 * leaves closing the socket, which ends the reader thread, to the JavaFX thread. Connection
 * testing and auto-detection report false.
 */
package com.telratec.st_caplink.communication;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public class TCP_IPCom extends DeviceInterface {

    private final static Logger logger = Logger.getLogger(TCP_IPCom.class.getName());
    /**
     * Read by callers and set by connect and disconnect on their callers' threads, hence atomic.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private ServerSocket servSocket;
    private Socket clientSocket;
    private DataOutputStream pw;
    private DataInputStream br;

    private int portNr;
    private String serverIpAddress;
    private int exeptCount = 0;

    // Network parameters
    private long delayAfterSend = 150;

    private Thread receiveThread;
    private BufferedReader input;
    private PrintWriter output;

    /**
     * Written by the receive thread and read by callers, so a copy-on-write list. Each entry is
     * one line without its line end, encoded with the platform charset.
     */
    private List<byte[]> deviceMessages = new CopyOnWriteArrayList<>();

    public TCP_IPCom(String serverIpAddress, int portNr) {
        setPortNr(portNr);
        setServerIpAddress(serverIpAddress);
        this.init();
    }

    public TCP_IPCom() {
        this.init();
    }

    private void init() {

    }

    @Override
    public void connectToInterface() {

        if (!connected.get()) {
            try {
                // A socket left from an earlier connection is closed first, so only one socket
                // stays in use.
                if (clientSocket != null && (clientSocket.isConnected() || clientSocket.isBound())) {
                    try {
                        logger.info("Closing old connection...");
                        clientSocket.close();
                        clientSocket = null;
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Failed to close old connection", e);
                    }
                }

                // Open connection
                logger.info("Try to connect to the server...");
                // If connecting or opening the streams throws, connected stays false, and the
                // IOException reaches the caller wrapped in a RuntimeException.
                clientSocket = new Socket(getServerIpAddress(), getPortNr());

                // Open the line reader and the PrintWriter to receive/send data
                input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                output = new PrintWriter(clientSocket.getOutputStream(), true);

                connected.set(true);
                logger.info("Connected to the server!");

                // Start the reception in a separate thread
                receiveThread = new Thread(new ReceiveRunnable(input));
                // As a daemon, the reader does not keep the JVM alive. It stops when readLine
                // returns null or throws after the socket closes.
                receiveThread.setDaemon(true);
                receiveThread.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return this.connected.get();
    }

    @Override
    public void sendMessage(String msg) {
        try {
            // Sending while disconnected only logs an error; the caller is not told and no delay
            // follows.
            if (this.connected.get() == false) {
                throw new Exception("No active TCP/IP connection!");
            }

            logger.info("TCP_writeBytes: " + msg);
            msg = msg + "\n";
            // The message already ends in LF, so it is sent as it is and the server gets one line
            // end after each message.
            this.output.print(msg);
            this.output.flush();

            try {
                Thread.sleep(delayAfterSend);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "sendMessage interrupted", e);
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to send message", e);
        }
    }

    @Override
    public void sendMessageRaw(byte[] msg) {

        try {
            if (!this.connected.get() || this.clientSocket.isClosed()) {
                throw new Exception("No active TCP/IP connection!");
            }

            logger.info("TCP_write: ");
            for (byte msgByte : msg) {
                // Each byte is printed unsigned as eight binary digits to standard output, so 10
                // prints as 00001010 and -1 as 11111111.
                String binary = String.format("%8s", Integer.toBinaryString(msgByte & 0xFF)).replace(' ', '0');
                System.out.print(binary + " ");
            }
            System.out.println();

            // Raw bytes go to the connected socket's stream, past the line writer.
            this.clientSocket.getOutputStream().write(msg);
            this.clientSocket.getOutputStream().flush();

            try {
                Thread.sleep(delayAfterSend);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "sendMessageRaw interrupted", e);
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            // Any failure here, including having no connection, also runs disconnectToInterface,
            // so isConnected reads false afterwards.
            this.disconnectToInterface();
            logger.log(Level.SEVERE, "Failed to send raw message", e);
        }

    }

    @Override
    public String popLastMessage() {
        if (this.deviceMessages.isEmpty()) {
            return "";
        } else {
            // Byte arrays compare by identity, so remove drops this exact last entry even when an
            // earlier one holds the same bytes. Decoding uses the platform charset, matching how
            // the receive thread encoded the line.
            byte[] lastMsg = Iterables.getLast(this.deviceMessages);
            this.deviceMessages.remove(lastMsg);
            return new String(lastMsg);
        }
    }

    @Override
    public List<String> getAllMessages() {
        // Returns a newly decoded copy, so, unlike the serial class, later receipts and clears do
        // not show in it.
        List<String> decodedMessages = new ArrayList<>();

        for (byte[] raw : this.deviceMessages) {
            decodedMessages.add(new String(raw));
        }

        return decodedMessages;
    }

    @Override
    public void disconnectToInterface() {
        // isConnected turns false at once, so a connect right after makes a new connection. The
        // socket of this connection is closed later on the JavaFX thread, and nothing is closed
        // unless the JavaFX toolkit is running.
        connected.set(false);
        // The socket is captured now, so a connect made before the deferred close runs keeps its
        // new socket.
        Socket socketToClose = clientSocket;
        Platform.runLater(() -> {
            try {
                logger.info("Closing connection to the server...");
                if (socketToClose != null) {
                    socketToClose.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

    }

    @Override
    public void clearMessages() {
        logger.info("Clearing server messages...");
        this.deviceMessages.clear();
    }

    @Override
    public boolean testConnection(String testMsg, String testMsgResponse) {
        // Always false; nothing is sent over TCP to test the link.
        return false;
    }

    @Override
    public boolean tryAutoDetect(DevicePluginProvider pluginProvider, String testMsg, String testMsgResponse) {
        return false;
    }

    public int getPortNr() {
        return portNr;
    }

    public void setPortNr(int portNr) {
        this.portNr = portNr;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }

    public void setServerIpAddress(String serverIpAddress) {
        this.serverIpAddress = serverIpAddress;
    }

    @Override
    public String toString() {
        return "TCP/IP";
    }

    private class ReceiveRunnable implements Runnable {
        private final BufferedReader input;

        public ReceiveRunnable(BufferedReader input) {
            this.input = input;
        }

        @Override
        public void run() {
            try {
                String receivedMessage;
                // readLine drops the line end and returns null once the server closes its side,
                // which ends the thread; closing the socket locally makes it throw instead, which
                // is logged below.
                while ((receivedMessage = input.readLine()) != null) {
                    logger.info("Received from server: " + receivedMessage);
                    deviceMessages.add(receivedMessage.getBytes());
                }
            } catch (IOException e) {
                logger.info("Connection lost or closed by server.");
            }
        }
    }
    
}
