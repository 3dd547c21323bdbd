/*
 * Result-storage settings screen whose only behaviour is giving the back button an icon and
 * returning to the settings view when it is clicked.
 */
package com.telratec.st_caplink.gui.settings.resultstorage;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import jfxtras.styles.jmetro.MDL2IconFont;

public class ResultStoragePresenter implements Presenter {
	
	/**
	 * Key under which this view is looked up by name.
	 */
	public static final String SCENE_NAME = "ResultStorageView";
	
    @FXML
    private Button btnBack;
    
	@FXML
	public void initialize() {
  	  // set button graphics
  	  btnBack.setGraphic(
              new MDL2IconFont("\uE72B")
      	  );
	}
	
	@FXML
    void backBtnClicked()
    {
      // Returns to the settings overview by view name.
      SceneFactorySingleton.getInstance().showInMainView("SettingsView");
    }
}
