/*
 * Configures a TCP/IP link for the selected plugin device and offers a connection test and a raw
 * debug send. Edits to the port and device address fields go straight into the selected TCP_IPCom.
 * loadSettings and saveSettings move port, IP and device IP through one stored property, and setIP
 * hands address pairs to the plugin. The test and debug actions start a background thread that
 * queues the connect on the JavaFX thread, polls isConnected and reports through
 * Platform.runLater.
 */
package com.telratec.st_caplink.gui.settings.interfaces.tcp_ip;

import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.communication.TCP_IPCom;
import com.telratec.st_caplink.gui.settings.interfaces.InterfaceConfigPresenter;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsChangedEvent;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsLoadedEvent;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.Pair;

public class Tcp_ipPresenter extends InterfaceConfigPresenter {

	@FXML TextField txtPort;
	@FXML TextField txtIPDevice;
	@FXML TextField txtIP;
	@FXML Button btnTestConnection;
	@FXML Button btnSetIP;
	@FXML Label lblTestNetStatus;
	@FXML TextField txtDebug;
	@FXML Button btnDebug;
	
	EventBus eventBus = ST_Caplink.getEventBus();
	
	
	
	@FXML
	public void initialize() {
		// Empty or non-numeric text makes parseInt throw, so the port stays unchanged and no event
		// is posted. The cast requires the selected interface to be a TCP_IPCom.
		txtPort.textProperty().addListener((InvalidationListener) (e) -> {
			TCP_IPCom tcp_ipCom = (TCP_IPCom) pluginProvider.getSelectedInterface();
			tcp_ipCom.setPortNr(Integer.parseInt(txtPort.getText()));
			eventBus.post (new SettingsChangedEvent());
		});
		txtIPDevice.textProperty().addListener((InvalidationListener) (e) -> {
			TCP_IPCom tcp_ipCom = (TCP_IPCom) pluginProvider.getSelectedInterface();
			tcp_ipCom.setServerIpAddress(txtIPDevice.getText());;
			eventBus.post (new SettingsChangedEvent());
		});
		txtIP.textProperty().addListener((InvalidationListener) (e) -> {
			eventBus.post (new SettingsChangedEvent());
		});
		
		btnTestConnection.setOnAction((e) -> {
			testConnection();
		});
		btnSetIP.setOnAction((e) -> {
			setIP();
		});
		btnDebug.setOnAction((e) -> {
			sendDebugMessage();
		});
	}
	
	private void setIP() {
		List<Pair<String, String>> ipSettings = new ArrayList<>();
		 ipSettings.add(new Pair<String, String>("localIpAndPort", txtIPDevice.getText() + ":" + txtPort.getText()));
		 ipSettings.add(new Pair<String, String>("remoteIpAndPort", txtIP.getText() + ":2001"));
		pluginProvider.setDeviceSettings(ipSettings);
	}
	
	private void testConnection() {
		new Thread(() -> {
			TCP_IPCom tcp_ipCom = (TCP_IPCom)pluginProvider.getSelectedInterface();
			Platform.runLater(() -> {
				lblTestNetStatus.setText("Waiting for Connection...");
				btnTestConnection.setStyle("-fx-background-color: lightyellow;");
			});
			try {
				// connectToInterface is queued on the JavaFX thread and its exceptions are only
				// printed; the loop below only watches isConnected.
				Platform.runLater(() -> {
					try {
						if (!tcp_ipCom.isConnected())
						tcp_ipCom.connectToInterface();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				});
				
				// Wait up to about 20 seconds for the connection
				int timeoutCounter = 0;
				while (tcp_ipCom.isConnected() == false && timeoutCounter <= 20) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					timeoutCounter++;
				}
		
				if (tcp_ipCom.isConnected()) {
					Platform.runLater(() -> {
						lblTestNetStatus.setText("Connected");
						btnTestConnection.setStyle("-fx-background-color: lightgreen;");
					});
				} else {
					Platform.runLater(() -> {
						lblTestNetStatus.setText("No Connection");
						btnTestConnection.setStyle("-fx-background-color: tomato;");
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
	
	@Override
	public void loadSettings() {
		try {
		String comProperty = ST_Caplink.getTheProps().get("pluginProvider." + pluginProvider.getDeviceName() + ".com").toString();
		String[] parameters = comProperty.split(";");
		// Fields follow the saved order type;port;ip;deviceIp. Each setText that changes a field
		// fires the listeners from initialize, which update the TCP_IPCom.
		txtPort.setText(parameters[1]);
		txtIP.setText(parameters[2]);
		txtIPDevice.setText(parameters[3]);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This event is posted even when reading the property failed.
		eventBus.post(new SettingsLoadedEvent());
	}
	
	private void sendDebugMessage() {
		new Thread(() -> {
			TCP_IPCom tcp_ipCom = (TCP_IPCom)pluginProvider.getSelectedInterface();
			Platform.runLater(() -> {
				lblTestNetStatus.setText("Waiting for Connection...");
			});
			try {
				Platform.runLater(() -> {
					try {
						if (!tcp_ipCom.isConnected())
						tcp_ipCom.connectToInterface();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				});
				
					// The counter runs 0 through 20, so the loop sleeps at most 21 times, about 21
					// seconds.
					int timeoutCounter = 0;
					while (tcp_ipCom.isConnected() == false && timeoutCounter <= 20) {
						Thread.sleep(1000);
						timeoutCounter++;
					}
			
				if (tcp_ipCom.isConnected()) {
					Platform.runLater(() -> {
						lblTestNetStatus.setText("Connected");
						btnTestConnection.setStyle("-fx-background-color: lightgreen;");
					});
					// The message is sent from this background thread, after the status update has
					// been queued.
					tcp_ipCom.sendMessageRaw(prepareByteDebugMessage(txtDebug.getText()));
				} else {
					Platform.runLater(() -> {
						lblTestNetStatus.setText("No Connection");
						btnTestConnection.setStyle("-fx-background-color: tomato;");
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
	
	/**
	 * Builds a fixed 25-byte frame. Byte 0 holds the debug flag, bytes 4 to 7 take up to 32 bits
	 * from msg, byte 24 is the delimiter, and the rest stay zero. A null msg throws at equals.
	 */
	static byte[] prepareByteDebugMessage(String msg) {
		BitSet tempBits;
		boolean msgSet = false;

		if (msg.equals(""))
			msgSet = false;
		else
			msgSet = true;

		byte[] byteMsg = new byte[25];
		for (int i = 0; i < 24; i++) {
			byteMsg[i] = 0;
		}

		// Set Debugflag
		tempBits = new BitSet();
		tempBits.set(0, false);
		tempBits.set(2, false);

		// Only bit 4 is set, so byte 0 becomes 0x10 (16); clearing bits 0 and 2 of a new BitSet
		// changes nothing.
		tempBits.set(4, true);

		// Set Byte 0 with flag
		byteMsg[0] = tempBits.toByteArray()[0];

		// Loop through commands to set bitstream in Byte Array
		if (msgSet) {
			tempBits = new BitSet();
			int nrOfBits = 0;
			// Character i sets bit i when it is '1', and any other character counts as zero. For
			// "0000000001" bit 9 is set, toByteArray gives {0, 2}, so byte 4 is 0 and byte 5 is 2.
			for (char ch : msg.toCharArray()) {
				if (ch == '1')
					tempBits.set(nrOfBits);

				nrOfBits++;
			}
			// toByteArray stops at the highest set bit, so an all-zero message yields no bytes and
			// bytes 4 to 7 stay zero. Bits past 31 are dropped.
			byte[] outputs = tempBits.toByteArray();
			if (outputs.length > 0)
				byteMsg[4] = outputs[0];
			if (nrOfBits > 8)
				if (outputs.length > 1)
					byteMsg[5] = outputs[1];
			if (nrOfBits > 16)
				if (outputs.length > 2)
					byteMsg[6] = outputs[2];
			if (nrOfBits > 24)
				if (outputs.length > 3)
					byteMsg[7] = outputs[3];
		}
		// Set Delimeter to '\n'
		byteMsg[24] = 10;
		return byteMsg;
	}
	

	@Override
	public void saveSettings() {
		// The value is stored as type;port;ip;deviceIp with no trailing separator. A non-numeric
		// port makes parseInt throw only after the property is saved.
		ST_Caplink.saveProperty("pluginProvider." + pluginProvider.getDeviceName() + ".com", 
				DeviceInterface.getDeviceCommuncation(DeviceInterface.DeviceCommuncationType.TCP_IP).toString() + ";" + txtPort.getText() + ";" + txtIP.getText() + ";" + txtIPDevice.getText());
		// Like the serial and pipe settings, the plugin gets its new interface at once.
		pluginProvider.setSelectedInterface(new TCP_IPCom(txtIPDevice.getText(), Integer.parseInt(txtPort.getText())));
	}
}
