/*
 * Talks to another process over a pair of Windows named pipes, one read and one written, opened
 * under the \\.\pipe\ namespace from the two pipe names. connectToInterface opens both and starts
 * a daemon thread that reads newline-terminated lines into a thread-safe list, which
 * popLastMessage, getAllMessages and clearMessages then consume. Sends write straight to the
 * output pipe. The pipe names must be set by constructor or setters before connecting, and a send
 * before a successful connect fails and is only logged.
 */
package com.telratec.st_caplink.communication;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.spi.DevicePluginProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InterProcessPipe extends DeviceInterface {

    private static final Logger logger = Logger.getLogger(InterProcessPipe.class.getName());
    FileInputStream inputStream;
    BufferedReader reader;
    RandomAccessFile outputPipe;
    /**
     * Set by connect and cleared by disconnect or by a read failure; the receive loop checks it on
     * each pass.
     */
    AtomicBoolean isConnected = new AtomicBoolean(false);
    String inputPipeName;
    String outputPipeName;
    private Thread receiveThread;
    /**
     * Holds each received line as bytes; CopyOnWriteArrayList lets the receive thread append while
     * callers iterate or remove without locking.
     */
    private List<byte[]> deviceMessages = new CopyOnWriteArrayList<byte[]>();

    public InterProcessPipe(String inputPipeName, String outputPipeName) {
        this.inputPipeName = inputPipeName;
        this.outputPipeName = outputPipeName;
    }

    /**
     * Used by the factory in DeviceInterface; both pipe names stay null until the setters run.
     */
    public InterProcessPipe() {

    }

    public void setInputPipeName(String inputPipeName) {
        this.inputPipeName = inputPipeName;
    }

    public void setOutputPipeName(String outputPipeName) {
        this.outputPipeName = outputPipeName;
    }

    @Override
    public void connectToInterface() {
        // If either open fails, the exception is logged, isConnected stays false and no reader
        // thread starts; an input pipe opened before a failing output open is left open.
        try {
            // Open the named pipe for reading
            inputStream = new FileInputStream("\\\\.\\pipe\\" + inputPipeName);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            // Open the named pipe for writing
            outputPipe = new RandomAccessFile("\\\\.\\pipe\\" + outputPipeName, "rw");

            isConnected.set(true);
            receiveThread = new Thread(new ReceiveRunnable());
            // Daemon, so a reader blocked in readLine does not keep the JVM from exiting.
            receiveThread.setDaemon(true);
            receiveThread.start();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to connect to interface", e);
        }
    }

    @Override
    public void sendMessage(String msg) {
        // Write a newline-terminated message to the output pipe
        try {
            logger.info("Sending: " + msg);
            // Pauses 10 ms before and 1 ms after each write, spacing consecutive messages. The
            // appended newline terminates the message as a line, and getBytes uses the platform
            // default charset.
            Thread.sleep(10);
            msg = msg + "\n";
            outputPipe.write(msg.getBytes());
            Thread.sleep(1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to send message", e);
        }
    }

    @Override
    public void sendMessageRaw(byte[] msg) {
        // Write the raw bytes to the output pipe
        try {
            outputPipe.write(msg);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to send raw message", e);
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected.get();
    }

    @Override
    public String popLastMessage() {
        // Returns "" when nothing is buffered, so callers cannot tell an empty line from no
        // message.
        if (deviceMessages.isEmpty()) {
            return "";
        }
        byte[] lastMsg = Iterables.getLast(deviceMessages);
        // remove matches by equals, which for arrays is identity, so exactly the array just taken
        // is dropped even if another buffered line has the same content.
        deviceMessages.remove(lastMsg);
        return new String(lastMsg);
    }

    @Override
    public List<String> getAllMessages() {
        // Decodes the current buffer contents with the default charset without removing anything.
        List<String> decodedMessages = new ArrayList<>();
        for (byte[] raw : deviceMessages) {
            decodedMessages.add(new String(raw));
        }
        return decodedMessages;
    }

    @Override
    public void disconnectToInterface() {
        try {
            // Clears the flag first so the receive loop ends at its next check, then interrupts
            // the thread and closes the reader before the underlying stream and the output pipe.
            // An IOException while closing is rethrown unchecked.
            isConnected.set(false);
            if (receiveThread != null && receiveThread.isAlive()) {
                receiveThread.interrupt();
            }
            if (reader != null) {
                reader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputPipe != null) {
                outputPipe.close();
            }
            logger.info("InputPipe " + inputPipeName + " and OutputPipe " + outputPipeName + " closed");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clearMessages() {
        deviceMessages.clear();
    }

    @Override
    public boolean testConnection(String testMsg, String testMsgResponse) {

        try {
            // Opens its own short-lived handles instead of the connected ones, writes "connected"
            // and logs one line read back, and does this twice with pauses in between. The result
            // is true whenever no open, write, read or sleep throws; the lines read back are only
            // logged.
            RandomAccessFile testpipeOutput = new RandomAccessFile("\\\\.\\pipe\\" + outputPipeName, "rw");
            testpipeOutput.writeBytes("connected\n");
            RandomAccessFile testpipeInput = new RandomAccessFile("\\\\.\\pipe\\" + inputPipeName, "r");
            Thread.sleep(50);
            logger.info("From pipe: " + testpipeInput.readLine());
            testpipeInput.close();
            testpipeOutput.close();
            Thread.sleep(20);
            testpipeOutput = new RandomAccessFile("\\\\.\\pipe\\" + outputPipeName, "rw");
            testpipeOutput.write("connected\n".getBytes());
            testpipeInput = new RandomAccessFile("\\\\.\\pipe\\" + inputPipeName, "r");
            Thread.sleep(50);
            logger.info("From pipe: " + testpipeInput.readLine());
            testpipeInput.close();
            testpipeOutput.close();
            Thread.sleep(20);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to test connection", e);
            return false;
        }


        return true;
    }

    @Override
    public boolean tryAutoDetect(DevicePluginProvider devicePlugin, String testMsg, String testMsgResponse) {
        return false;
    }

    @Override
    public String toString() {
        return "Interprocess Pipe";
    }

    private class ReceiveRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Stops when the flag is cleared or the thread is interrupted. A null from
                // readLine (end of stream) is skipped and polling continues, while an IOException
                // clears isConnected before the loop exits.
                while (isConnected.get() && !Thread.currentThread().isInterrupted()) {
                    String line = reader.readLine();
                    if (line != null) {
                        deviceMessages.add(line.getBytes());
                        logger.info("From pipe: " + line);
                    }
                    Thread.sleep(1); // Sleep for 1 ms to prevent busy-waiting
                }
            } catch (IOException e) {
                // Connection lost or closed
                isConnected.set(false);
                logger.info("Connection lost or closed by server.");
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "ReceiveThread interrupted", e);
                // An interrupt during the sleep ends the loop, and the thread's interrupt flag is
                // restored for any code further up.
                Thread.currentThread().interrupt();
            }
        }
    }
}
