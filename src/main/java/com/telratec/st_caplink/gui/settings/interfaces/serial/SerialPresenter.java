/*
 * Configures a serial link for the selected plugin device through combo boxes for port, baud rate
 * and delimiter. initialize fills the lists from SerialCom. loadSettings selects the stored
 * values, and saveSettings hands the chosen ones to SerialCom.saveSettings. The test button checks
 * the plugin's current interface with its test message, while auto-detect probes on a background
 * thread. Selection changes and completed loads are announced on the shared event bus.
 */
package com.telratec.st_caplink.gui.settings.interfaces.serial;

import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.SerialCom;
import com.telratec.st_caplink.gui.settings.interfaces.InterfaceConfigPresenter;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsChangedEvent;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsLoadedEvent;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

public class SerialPresenter extends InterfaceConfigPresenter {

	@FXML ComboBox<String> cmbPort;
	@FXML ComboBox<String> cmbBaudrate;
	@FXML ComboBox<String> cmbDelimiter;
	@FXML Button btnTestConnection;
	@FXML Label lblTestNetStatus;
	@FXML
    private Button btnAutoDetect;
	
	EventBus eventBus = ST_Caplink.getEventBus();
	
	@FXML
	public void initialize() {
		
		// Baud rates arrive as integers and are kept as strings, so they compare with the saved
		// text in loadSettings.
		for (Integer baud: SerialCom.getBaudrates()) {
			cmbBaudrate.getItems().add(String.valueOf(baud));
		}
		// Index 3 picks the fourth baud rate as the default, so SerialCom must supply at least
		// four. Ports get no default, so cmbPort stays null until one is chosen or loaded.
		cmbBaudrate.setValue(cmbBaudrate.getItems().get(3));
		cmbDelimiter.getItems().addAll(SerialCom.getDelimiters());
		cmbDelimiter.setValue(cmbDelimiter.getItems().get(0));
		
		cmbPort.getItems().addAll(SerialCom.getAllSerialPorts());

		cmbBaudrate.setOnAction((ActionEvent e) -> {
			eventBus.post (new SettingsChangedEvent());
		});
		cmbPort.setOnAction((ActionEvent e) -> {
			eventBus.post (new SettingsChangedEvent());
		});
		cmbDelimiter.setOnAction((ActionEvent e) -> {
			eventBus.post (new SettingsChangedEvent());
		});
		btnTestConnection.setOnAction((e) -> {
			testConnection();
		});
		btnAutoDetect.setOnAction((e) -> {
			autoDetect();
		});
	}
	
	/**
	 * Probing runs on a background thread, and label and button changes go through
	 * Platform.runLater. tryAutoDetect itself tries every port, so it runs once; on success the
	 * stored settings are reloaded into the combo boxes, otherwise the failure is shown.
	 */
	private void autoDetect() {
		new Thread(() -> {
			Platform.runLater(() -> lblTestNetStatus.setText("Trying to find device..."));
			if (pluginProvider.getSelectedInterface().tryAutoDetect(pluginProvider, pluginProvider.getTestMessage(), pluginProvider.getTestMessageResponse())) {
				Platform.runLater(() -> {
					lblTestNetStatus.setText("Connected");
					btnTestConnection.setStyle("-fx-background-color: lightgreen;");
					// Combo actions fire when a value changes, so this reload also posts a
					// SettingsChangedEvent for each box that changes.
					loadSettings();
				});
			} else {
				Platform.runLater(() -> {
					lblTestNetStatus.setText("No Connection");
					btnTestConnection.setStyle("-fx-background-color: tomato;");
				});
			}
		}).start();
	}
	
	private void testConnection() {
		// Only the interface already held by pluginProvider is tested; the combo box values are
		// not applied to it first.
		if (pluginProvider.getSelectedInterface().testConnection(pluginProvider.getTestMessage(), pluginProvider.getTestMessageResponse())) {
			lblTestNetStatus.setText("Connected");
			btnTestConnection.setStyle("-fx-background-color: lightgreen;");
		} else {
			lblTestNetStatus.setText("No Connection");
			btnTestConnection.setStyle("-fx-background-color: tomato;");
		}
	}
	
	@Override
	public void loadSettings() {
		try {
			// The stored value splits as type;port;baud;delimiter. A missing part throws and is
			// printed, and then no SettingsLoadedEvent follows.
			String comProperty = ST_Caplink.getTheProps().get("pluginProvider." + pluginProvider.getDeviceName() + ".com").toString();
			String[] parameters = comProperty.split(";");
			cmbPort.getSelectionModel().select(parameters[1]);
			cmbBaudrate.getSelectionModel().select(parameters[2]);
			cmbDelimiter.setValue(parameters[3]);
			eventBus.post(new SettingsLoadedEvent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void saveSettings() {
		// These values may be null, for example a port that was never selected.
		SerialCom.saveSettings(pluginProvider, cmbPort.getValue(), cmbBaudrate.getValue(), cmbDelimiter.getValue());
	}
}
