/*
 * Form for entering JDBC connection settings. initialize lists every driver known to DriverManager
 * with the Derby driver first, and fills all fields from the shared properties. Choosing the Derby
 * or SQL Server driver fills in a matching URL template and Hibernate dialect. Connecting builds a
 * JpaDAOFactory from the five values; on success they are merged into the properties and saved,
 * the security manager is initialised, and the device setup view is shown. Any exception in that
 * sequence shows a connection warning and leaves the form open.
 */
package com.telratec.st_caplink.gui.settings.select_db;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.daofactories.JpaDAOFactory;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.utils.RegistryHelper;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvideDbParametersPresenter implements Presenter {
	
	private static final transient Logger log = LoggerFactory.getLogger(ProvideDbParametersPresenter.class);
	
	public static final String SCENE_NAME= "ProvideDbParametersView";
	
    @FXML
    private ChoiceBox<String> driverChoiceBox;

    @FXML
    private TextField urlTextField;

    @FXML
    private TextField dialectTextField;

    @FXML
    private TextField usernameTextField;

    @FXML
    private PasswordField passwordField;
    
    @FXML
    private Label errorLabel;
    
    @FXML
    private Button backBtn;
    
    @FXML
    private Button connectBtn;
    
    @FXML
    private Button exitBtn;
	
	@FXML
	public void initialize() {
	  // set button graphics
	  backBtn.setGraphic(
	      new MDL2IconFont("\uE72B")
	  );

      // Each driver DriverManager reports is logged with its major and minor version before being
      // listed.
      log.info("Available JDBC drivers:");
      ObservableList<String> list = FXCollections.observableArrayList();
      Enumeration<Driver> drivers = DriverManager.getDrivers();
      while (drivers.hasMoreElements()) {
          Driver dr = drivers.nextElement();
          String driverClass = dr.getClass().getName();
          log.info(driverClass + " - v" + dr.getMajorVersion() + "." + dr.getMinorVersion());
          // Derby's autoloaded driver goes to index 0 so it heads the list, while the others keep
          // their enumeration order. Example: [SQLServerDriver, AutoloadedDriver] becomes
          // [AutoloadedDriver, SQLServerDriver].
          if(driverClass.equals("org.apache.derby.iapi.jdbc.AutoloadedDriver"))
        	  list.add(0, driverClass);
          else
        	  list.add(driverClass);
      }
      
	  // All fields are filled before the driver handler is attached, so the stored URL and dialect
	  // are not replaced by the driver templates.
	  urlTextField.setText(ST_Caplink.getTheProps().getProperty("javax.persistence.jdbc.url"));
	  dialectTextField.setText(ST_Caplink.getTheProps().getProperty("hibernate.dialect"));
      driverChoiceBox.setItems(list);
	  driverChoiceBox.setValue(ST_Caplink.getTheProps().getProperty("javax.persistence.jdbc.driver"));
	  usernameTextField.setText(ST_Caplink.getTheProps().getProperty("javax.persistence.jdbc.user"));
	  passwordField.setText(ST_Caplink.getTheProps().getProperty("javax.persistence.jdbc.password"));
	  
	  // add action event handlers
	  driverChoiceBox.setOnAction(event -> {
		  // Only these two drivers rewrite the URL and dialect; any other driver leaves the fields
		  // as typed. The Derby URL is built from the ProgramData environment variable, and if
		  // that is unset getenv returns null and the text contains "null".
		  if(driverChoiceBox.getValue().equals("org.apache.derby.iapi.jdbc.AutoloadedDriver")) {
			  urlTextField.setText("jdbc:derby:" + System.getenv("ProgramData") + "\\Telratec\\ST®EOL\\ST_EOL_DB");
			  dialectTextField.setText("org.hibernate.dialect.DerbyTenSevenDialect");
		  } else if(driverChoiceBox.getValue().equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
			  // The template ends at databaseName=, so the database name still has to be typed in.
			  urlTextField.setText("jdbc:sqlserver://localhost;databaseName=");
			  dialectTextField.setText("org.hibernate.dialect.SQLServer2012Dialect");
		  }
	  });
	}
	
	/**
	 * The target depends on the initialSetupDone flag, read with false as the default. When it is
	 * true, the database mode chooser is shown; otherwise the database settings screen is shown.
	 */
	@FXML
    void backBtnClicked(ActionEvent event) {
	  log.debug("Back button clicked.");
	  log.debug("initialSetupDone: " + RegistryHelper.getInstance().getValue("initialSetupDone"));
	  if(RegistryHelper.getInstance().getBooleanValue("initialSetupDone", false))
		  SceneFactorySingleton.getInstance().showInMainView("SelectDatabaseModeView");
	  else
		  SceneFactorySingleton.getInstance().showInMainView("DatabaseSettingsView");
	}
	
	@FXML
	void connectBtnClicked(ActionEvent event) {
	  log.debug("Connect button clicked.");
      // collect the JDBC parameters
      Map<String, String> jdbcParameters = new HashMap<String, String>();
      // The driver comes from the selection model and the other four values straight from the
      // fields.
      jdbcParameters.put("javax.persistence.jdbc.driver", driverChoiceBox.getSelectionModel().getSelectedItem());
      jdbcParameters.put("javax.persistence.jdbc.url", urlTextField.getText());
      jdbcParameters.put("hibernate.dialect", dialectTextField.getText());
      jdbcParameters.put("javax.persistence.jdbc.user", usernameTextField.getText());
      jdbcParameters.put("javax.persistence.jdbc.password", passwordField.getText());

	  // The factory is built first, so parameters that make its constructor throw are never saved.
	  // A failure later, while saving or initialising security, still shows the warning, even
	  // though the factory and properties have already been replaced.
	  try {
	      // connect to a client-server DBMS via JDBC
		  ST_Caplink.setTheDAOFactory(new JpaDAOFactory(jdbcParameters));
		  log.info("Using JDBC database.");
		  // save the parameters in configuration
          ST_Caplink.getTheProps().putAll(jdbcParameters);
          ST_Caplink.saveProperties(ST_Caplink.getTheProps(), ST_Caplink.PROPERTIES_FILE_PATH);
          // init SecurityManager
          ST_Caplink.initSecurityManager();
	  } catch (Exception e) {
		  showAlertConnectionFailed();
		  e.printStackTrace();
		  return;
	  }			  
	  
	  SceneFactorySingleton.getInstance().showInMainView("SelectDevicesSetupView");

	}
	
	
	/**
	 * The warning is shown through Platform.runLater on the FX thread. Its single check action
	 * only hides it, and the title and hint from this view's bundle are joined with " - ".
	 */
	private void showAlertConnectionFailed() {
	  	ResourceBundle translation = SceneFactorySingleton.getInstance().getView(ProvideDbParametersPresenter.SCENE_NAME).getResourceBundle();
	  	SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();

	  	Platform.runLater(() -> {
		  	Action action = new Action("✓", ae -> {sceneFactorySingleton.hideNotification();});
	  	
		  	sceneFactorySingleton.showWarningNotification(translation.getString("connectionProblem") + " - " + translation.getString("pleaseCheckConnection"), true, action);
	  	});
	}
	
    @FXML
    void exit(ActionEvent event) {
      log.debug("Exit button clicked.");
      // Platform.exit stops the JavaFX application rather than calling System.exit.
      Platform.exit();
    }

	/**
	 * Hides the back button when hide is true and shows it otherwise; only visibility changes, so
	 * the button keeps its layout space.
	 */
	public void hideBackButton(boolean hide) {
	  backBtn.setVisible(!hide);
	  
	}
	
}
