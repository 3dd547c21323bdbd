/*
 * Edits the two pipe names of an inter-process pipe link for the selected plugin device.
 * loadSettings fills the fields from the stored property. saveSettings writes them back and
 * replaces the plugin's interface. The test button first pushes the current names into the
 * selected interface, then asks it to exchange the plugin's test message. Field edits and
 * completed loads are announced on the shared event bus.
 */
package com.telratec.st_caplink.gui.settings.interfaces.pipe;

import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.communication.InterProcessPipe;
import com.telratec.st_caplink.gui.settings.interfaces.InterfaceConfigPresenter;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsChangedEvent;
import com.telratec.st_caplink.gui.settings.interfaces.events.SettingsLoadedEvent;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class PipePresenter extends InterfaceConfigPresenter {

	@FXML TextField txtInputPipeName;
	@FXML TextField txtOutputPipeName;
	@FXML Button btnTestConnection;
	@FXML Label lblTestNetStatus;
	
	EventBus eventBus = ST_Caplink.getEventBus();
	
	@FXML
	public void initialize() {
		// A TextField action fires on Enter, so typing alone posts no change event.
		txtInputPipeName.setOnAction((ActionEvent e) -> {
			eventBus.post (new SettingsChangedEvent());
		});
		txtOutputPipeName.setOnAction((ActionEvent e) -> {
			eventBus.post (new SettingsChangedEvent());
		});
		
		btnTestConnection.setOnAction((e) -> {
			testConnection();
		});
	}
	
	/**
	 * This runs on the JavaFX thread, so the window waits until testConnection returns. Both casts
	 * require the selected interface to be an InterProcessPipe.
	 */
	private void testConnection() {
		((InterProcessPipe)pluginProvider.getSelectedInterface()).setInputPipeName(txtInputPipeName.getText());
		((InterProcessPipe)pluginProvider.getSelectedInterface()).setOutputPipeName(txtOutputPipeName.getText());
		if (pluginProvider.getSelectedInterface().testConnection(pluginProvider.getTestMessage(), pluginProvider.getTestMessageResponse())) {
			lblTestNetStatus.setText("Connected");
			btnTestConnection.setStyle("-fx-background-color: lightgreen;");
		} else {
			lblTestNetStatus.setText("No Connection");
			btnTestConnection.setStyle("-fx-background-color: tomato;");
		}
	}
	
	@Override
	public void saveSettings() {
		pluginProvider.setSelectedInterface(new InterProcessPipe(txtInputPipeName.getText(), txtOutputPipeName.getText()));
		// The value is stored as type;input;output; and split drops the trailing empty string, so
		// loadSettings gets three elements.
		ST_Caplink.saveProperty("pluginProvider." + pluginProvider.getDeviceName() + ".com", 
				DeviceInterface.getDeviceCommuncation(DeviceInterface.DeviceCommuncationType.INTERPROCESSPIPE).toString() + ";" + txtInputPipeName.getText() + ";" + txtOutputPipeName.getText() + ";");
	}
	
	
	@Override
	public void loadSettings() {
		try {
		// A value with fewer than three parts throws and is printed, and then no
		// SettingsLoadedEvent is posted.
		String comProperty = ST_Caplink.getTheProps().get("pluginProvider." + pluginProvider.getDeviceName() + ".com").toString();
		String[] parameters = comProperty.split(";");
		txtInputPipeName.setText(parameters[1]);
		txtOutputPipeName.setText(parameters[2]);
		eventBus.post(new SettingsLoadedEvent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
