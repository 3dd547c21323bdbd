/*
 * Settings screen for choosing between the internal and an external database and for managing
 * backups of the internal one. initialize wires a toggle listener that enables the backup controls
 * for the internal database and only the external-settings button for the external one. It then
 * selects the internal option and loads the auto-backup flag, interval and backup path from the
 * shared properties. Each control writes its change straight back through ST_Caplink.saveProperty.
 * Save and restore open file choosers and hand the chosen file to DatabaseBackupUtils.
 */
package com.telratec.st_caplink.gui.settings.select_db;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.utils.DatabaseBackupUtils;

import java.io.File;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import jfxtras.styles.jmetro.MDL2IconFont;

public class DatabaseSettingsPresenter implements Presenter {
	
	public static final String SCENE_NAME= "DatabaseSettingsView";

    @FXML
    Button btnRestore, btnSave, btnSettings;
    
    @FXML
    RadioButton rdbtnInternalDb, rdbtnExternalDb;
    
    @FXML
    ToggleGroup dbToggleGroup;
    
    /**
     * Static so the static restoreInternalDBBackup can use it; initialize and the dialog methods
     * reload it, while saveBackupPath reads it without reloading, so initialize must have run
     * first.
     */
    static ResourceBundle translation;
    
    @FXML
    CheckBox chbAutoBackup;
    
    @FXML
    TextField txtBackupPath;
    
    @FXML
    private Button btnBack;
    
    @FXML
    Spinner<Integer> spBackupInterval;

		
	@FXML
	public void initialize() {
       translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
  	  // set button graphics
  	  btnBack.setGraphic(
              new MDL2IconFont("\uE72B")
      	  );
  	  
  	  // The listener is added before selectToggle so the initial selection already applies these
  	  // enable rules. A null newValue, meaning no toggle is selected, matches neither branch and
  	  // leaves the controls unchanged.
  	  dbToggleGroup.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) -> {
  		  if(newValue == rdbtnInternalDb) {
  			  btnRestore.setDisable(false);
  			  btnSave.setDisable(false);
  			  chbAutoBackup.setDisable(false);
  			  spBackupInterval.setDisable(false);
    			btnSettings.setDisable(true);
  		  } else {
	    			if(newValue == rdbtnExternalDb) {
	    	  			  btnRestore.setDisable(true);
	      			  btnSave.setDisable(true);
	      			  chbAutoBackup.setDisable(true);
	      			  spBackupInterval.setDisable(true);
	      			  btnSettings.setDisable(false);
	      		  }
	      	  }
  	  });
  	  dbToggleGroup.selectToggle(rdbtnInternalDb);
  	  
  	  // External database parameters are edited on a separate screen.
  	  btnSettings.setOnAction(event -> {
  		  SceneFactorySingleton.getInstance().showInMainView("ProvideDbParametersView");
  	  });
  	  
  	  btnSave.setOnAction(event -> {
  		  saveInternalDBBackup();
  	  });
  	  
  	  btnRestore.setOnAction(event -> {
  		  restoreInternalDBBackup();
  	  });
  	  
  	  // autoBackupInterval is stored only at the moment auto backup is enabled; later spinner changes
  	  // are not stored here.
  	  chbAutoBackup.setOnAction(event -> {
  		  if(chbAutoBackup.isSelected()) {
  			spBackupInterval.setDisable(false);
  			// The flag is stored as "1" or "0"; initialize treats only "1" as active.
  			ST_Caplink.saveProperty("autoBackupActive", "1");
  			ST_Caplink.saveProperty("autoBackupInterval", spBackupInterval.getValue().toString());
  		  } else {
  			spBackupInterval.setDisable(true);
  			ST_Caplink.saveProperty("autoBackupActive", "0");
  		  }
  	  });
  	  
  	  // Allows 1 to 24, starting at the stored interval, or 6 when none is stored. The check box
  	  // shows the stored choice.
  	  spBackupInterval.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 24,
  			  Integer.parseInt(ST_Caplink.getTheProps().getProperty("autoBackupInterval", "6"))));
  	  // Selected only when the stored flag is exactly "1"; a missing or "0" value leaves it
  	  // cleared. setSelected does not fire the action handler, so nothing is saved here.
  	  chbAutoBackup.setSelected("1".equals(ST_Caplink.getTheProps().getProperty("autoBackupActive")));
  	  
  	  try {
	  	  txtBackupPath.setText(ST_Caplink.getTheProps().getProperty("backupPath"));
		} catch (Exception e) {
			e.printStackTrace();
		}
  	  // The listener fires on both focus gain and loss; the focused check limits saving to loss.
  	  // An empty field is neither saved nor warned about.
  	  txtBackupPath.focusedProperty().addListener((Observable o) -> {
  		  if(!txtBackupPath.getText().isEmpty() && !txtBackupPath.focusedProperty().getValue()) 
  			  saveBackupPath();  		  
  	  });
  	  // Pressing Enter saves without the non-empty check that the focus listener applies.
  	  txtBackupPath.setOnAction(event -> {
  		  saveBackupPath();
  	  });
  	  
	}
	
	/**
	 * Static, so it needs no presenter instance and reloads the bundle itself. The chooser starts
	 * in the stored backup path when that directory exists. A missing property makes new
	 * File(null) throw a NullPointerException, which the catch prints, and the dialog then opens
	 * in its default directory. A cancelled dialog yields null, which is passed on to
	 * DatabaseBackupUtils unchanged.
	 */
	public static boolean restoreInternalDBBackup() {
		DatabaseSettingsPresenter.translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
		FileChooser fileChooser = new FileChooser();
  	  	
  	  fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP (*.zip)", "*.zip"));
  	  // Preselects the single ZIP filter so .zip files are listed by default.
  	  fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(0));
  	  fileChooser.setTitle(translation.getString("selectDatabaseBckp"));
  	  try {
  		  if(new File(ST_Caplink.getTheProps().getProperty("backupPath")).exists())
  			  fileChooser.setInitialDirectory(new File(ST_Caplink.getTheProps().getProperty("backupPath")));
	  	  } catch(Exception e) {
	  		  e.printStackTrace();
	  	  }
  	  	
    	  File backupFile = fileChooser.showOpenDialog(SceneFactorySingleton.getInstance().getTheStage());
    	  
    	  return DatabaseBackupUtils.restoreInternalDBBackup(backupFile);
	}
	
    /**
     * The save dialog always starts in the user's home directory, not the stored backup path. A
     * cancel yields null, which is passed on as is, and the button handler ignores the boolean
     * result.
     */
    private boolean saveInternalDBBackup() {
  	  DatabaseSettingsPresenter.translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
	  FileChooser fileChooser = new FileChooser();
	  	
	  fileChooser.setTitle(translation.getString("saveDialogTitle"));
	  	
	  fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP (*.zip)", "*.zip"));
	  fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(0));
	  fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
	  	
	  File backupFile = fileChooser.showSaveDialog(SceneFactorySingleton.getInstance().getTheStage());
	  
	  return DatabaseBackupUtils.saveInternalDBBackup(backupFile);
  }
    
    /**
     * Stores the text as backupPath only when it names an existing file or directory. Otherwise it
     * shows a warning and keeps the previously stored value.
     */
    private boolean saveBackupPath() {
    if(new File(txtBackupPath.getText()).exists()) {
  	  ST_Caplink.saveProperty("backupPath", txtBackupPath.getText());
  	  return true;
    } else {
  	  SceneFactorySingleton.getInstance().showWarningNotification(translation.getString("invalidBackupPath"), true);
  	  return false;
    }
    }

  	/**
  	 * Opens a folder dialog that starts at the stored path when it exists. On cancel (null)
  	 * nothing changes; otherwise the absolute path is shown and stored at once, bypassing
  	 * saveBackupPath.
  	 */
  	@FXML
  	private void chooseBackupPath() {
  		DatabaseSettingsPresenter.translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
  	  DirectoryChooser directoryChooser = new DirectoryChooser();
  	  directoryChooser.setTitle(translation.getString("selectDatabaseBckpFolder"));
  	  
  	  try {
  		  if(new File(ST_Caplink.getTheProps().getProperty("backupPath")).exists())
  			  directoryChooser.setInitialDirectory(new File(ST_Caplink.getTheProps().getProperty("backupPath")));
	  	  } catch(Exception e) {
	  		  e.printStackTrace();
	  	  }
  	  
  	  File backupPath = directoryChooser.showDialog(SceneFactorySingleton.getInstance().getTheStage());
  	  
  	  if(backupPath != null && backupPath.exists() && backupPath.isDirectory()) {
  		txtBackupPath.setText(backupPath.getAbsolutePath());
  		ST_Caplink.saveProperty("backupPath", backupPath.getAbsolutePath());
  	  }
  	}
    
    @FXML
    void backBtnClicked() {
    	SceneFactorySingleton.getInstance().showInMainView("SettingsView");
    }
	
}
