/*
 * Lets the user switch the interface language between English and German and persists the choice.
 * initialize fills the choice box, preselects the stored language from the shared properties, and
 * then attaches a selection handler. That handler sets the JVM default locale and the
 * application's current locale, then writes the shared properties to the properties file. When the
 * chosen locale differs from the previous default, a confirmation notification offers to exit the
 * application; cancelling only hides it.
 */
package com.telratec.st_caplink.gui.settings.language;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.controlsfx.control.action.Action;

public class LanguagePresenter implements Presenter  {

	/**
	 * Key passed to SceneFactorySingleton.getView when showAlertToRestart needs this view's
	 * resource bundle.
	 */
	public static final String SCENE_NAME= "LanguageView";
	
    @FXML
    private Button btnBack;
    
    @FXML
    private ChoiceBox<String> chbLang;

    @FXML
    public void initialize() {
  	  // set button graphics
  	  btnBack.setGraphic(
              new MDL2IconFont("\uE72B")
      	  );
  	  
  	  // Only two entries exist; the handler maps "Deutsch" to de_DE and any other value to en_US.
  	  chbLang.getItems().addAll("English", "Deutsch");

  	  // The stored language is shown before the handler is attached, so opening the screen saves
  	  // nothing and asks for no restart. A new machine has no stored language yet.
  	  if("de".equals(ST_Caplink.getTheProps().getProperty("currentLanguage")))
		  chbLang.setValue("Deutsch");
  	  else
  		  chbLang.setValue("English");
  	  
  	  // The chosen locale is compared with the JVM default before the default is replaced, so
  	  // changed is true only on a real switch. Example: default en_US, user picks Deutsch, de_DE
  	  // differs, so the alert appears. Picking English while the default is already en_US still
  	  // saves but shows nothing.
  	  chbLang.setOnAction(event -> {
  		  boolean changed = false;
  		  Locale newLocale = Locale.getDefault();
  		  if(chbLang.getValue().equals("Deutsch")) {
			    newLocale = new Locale("de", "DE");
  			    if(!newLocale.equals(Locale.getDefault())) changed = true;
		        
			    Locale.setDefault(newLocale);			    
			    ST_Caplink.setCurrentLocale(newLocale);		    
			    ST_Caplink.saveProperties(ST_Caplink.getTheProps(), ST_Caplink.PROPERTIES_FILE_PATH);
  		  }
  		  else {
			    newLocale = new Locale("en", "US");
  		    if(!newLocale.equals(Locale.getDefault())) changed = true;

			    Locale.setDefault(newLocale);
			    ST_Caplink.setCurrentLocale(newLocale);		    
			    ST_Caplink.saveProperties(ST_Caplink.getTheProps(), ST_Caplink.PROPERTIES_FILE_PATH);
  		  }
	      if(changed) {
      	  showAlertToRestart(newLocale);
	      }

  	  });
    }
    
	/**
	 * The check action ends the JVM through System.exit(0), and the X action only hides the
	 * notification. The title and content strings from this view's bundle are joined with " - "
	 * into one message.
	 */
	private void showAlertToRestart(Locale locale) {
      ResourceBundle translation = SceneFactorySingleton.getInstance().getView(LanguagePresenter.SCENE_NAME).getResourceBundle();
      SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
      
      Action actionConfirm = new Action("✓",ae-> {System.exit(0);});
      Action actionCancel = new Action("X",ae-> {sceneFactorySingleton.hideNotification();});	
      Action[] actions = {actionConfirm,actionCancel};
      
      sceneFactorySingleton.showConfirmationNotification(translation.getString("titleRestartDialog") + " - " + translation.getString("contentRestartDialog"), actions);
	}

    @FXML
    void backBtnClicked(ActionEvent event) {
      	  // Navigation is by view name, back to the settings overview.
      	  SceneFactorySingleton.getInstance().showInMainView("SettingsView");
    }
	
}
