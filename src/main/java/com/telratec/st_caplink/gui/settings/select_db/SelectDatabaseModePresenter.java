/*
 * Chooses between the embedded Derby database and a JDBC connection configured by the user. The
 * embedded option builds fixed Derby parameters and creates a JpaDAOFactory from them. On success
 * it stores the parameters in the shared properties and moves to device setup. The JDBC option
 * only opens the parameter form, and exit stops the JavaFX application.
 */
package com.telratec.st_caplink.gui.settings.select_db;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.daofactories.JpaDAOFactory;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectDatabaseModePresenter implements Presenter {

  private static final transient Logger log = LoggerFactory.getLogger(SelectDatabaseModePresenter.class);
  
  public static final String SCENE_NAME= "SelectDatabaseModeView";

  @FXML
  private Button embeddedDbBtn;

  @FXML
  private Button jdbcDbBtn;

  @FXML
  private Button exitBtn;

  @FXML
  public void initialize() {
  }
  
    @FXML
    void embeddedDbBtn_clicked(ActionEvent event) {
      // Unlike the Derby template on the JDBC form, this URL uses a fixed ProgramData path instead
      // of reading the environment variable.
      Map<String, String> jdbcParameters = new HashMap<String, String>();
      jdbcParameters.put("javax.persistence.jdbc.driver", "org.apache.derby.iapi.jdbc.AutoloadedDriver");
      jdbcParameters.put("javax.persistence.jdbc.url", "jdbc:derby:C:\\ProgramData\\Telratec\\ST®EOL\\ST_EOL_DB");
      jdbcParameters.put("hibernate.dialect", "org.hibernate.dialect.DerbyTenSevenDialect");
      jdbcParameters.put("javax.persistence.jdbc.user", "admin");
      jdbcParameters.put("javax.persistence.jdbc.password", "admin");

      // As on the JDBC form, a failure shows the connection warning and keeps this view open.
      // Unlike there, the security manager is not initialised here.
      try {
		  // set the DAO factory according to the parameters
		  ST_Caplink.setTheDAOFactory(new JpaDAOFactory(jdbcParameters));
		  log.info("Using JDBC Derby database.");
		  // save the parameters in configuration
        ST_Caplink.getTheProps().putAll(jdbcParameters);
        ST_Caplink.saveProperties(ST_Caplink.getTheProps(), ST_Caplink.PROPERTIES_FILE_PATH);
      } catch (Exception e1) {
		  e1.printStackTrace();
		  // The connectionProblem text is looked up in the parameter form's bundle and shown
		  // alone, without the hint or action that form adds.
		  ResourceBundle translation = SceneFactorySingleton.getInstance().getView(ProvideDbParametersPresenter.SCENE_NAME).getResourceBundle();
		  SceneFactorySingleton.getInstance().showWarningNotification(translation.getString("connectionProblem"), true);
		  return;
      }			  
      
      SceneFactorySingleton.getInstance().showInMainView("SelectDevicesSetupView");
    }

    @FXML
    void jdbcDbBtn_clicked(ActionEvent event) {
      // Navigates using the form's SCENE_NAME constant instead of a literal view name.
      SceneFactorySingleton.getInstance().showInMainView(ProvideDbParametersPresenter.SCENE_NAME);
    }
    
    @FXML
    void exit(ActionEvent event) {
      log.info("Exit clicked.");
      Platform.exit();
    }

}
