/*
 * A USB DeviceInterface whose connect, send, disconnect and clear calls do nothing; it always
 * reports connected, always passes testConnection, never auto-detects and holds no messages, so
 * popLastMessage gives an empty string.
 */
package com.telratec.st_caplink.communication;

import com.telratec.st_caplink.spi.DevicePluginProvider;

import java.util.List;
import java.util.logging.Logger;

public class USBCom extends DeviceInterface {
    private final static Logger LOGGER = Logger.getLogger(USBCom.class.getName());
    @Override
    public void connectToInterface()  {

    }

    @Override
    public void sendMessage(String msg) {

    }

	@Override
	public void sendMessageRaw(byte[] msg) {
			
		
	}

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public String popLastMessage() {
        return "";
    }

    @Override
    public List<String> getAllMessages() {
        // List.of() is immutable, so callers that try to add to or clear it get
        // UnsupportedOperationException.
        return List.of();
    }

    @Override
    public void disconnectToInterface() {

    }

    @Override
    public void clearMessages() {

    }

    @Override
    public boolean testConnection(String testMsg, String testMsgResponse) {
        return true;
    }

    @Override
    public boolean tryAutoDetect(DevicePluginProvider pluginProvider, String testMsg, String testMsgResponse) {
        return false;
    }

    @Override
    public String toString() {
        return "USB";
    }


}
