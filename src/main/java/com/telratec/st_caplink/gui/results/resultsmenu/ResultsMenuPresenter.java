/*
 * Handles the results menu's three buttons, each asking the shared SceneFactorySingleton to switch
 * the main view. Before showing the results or statistics view, it fetches that view's presenter
 * and calls initTable, so the table is set up, or its load started, before the view appears.
 */
package com.telratec.st_caplink.gui.results.resultsmenu;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.results.ResultsPresenter;
import com.telratec.st_caplink.gui.results.statistics.StatisticsPresenter;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import jfxtras.styles.jmetro.MDL2IconFont;

public class ResultsMenuPresenter implements Presenter {

	public static final String SCENE_NAME = "ResultsMenuView";
	
    @FXML Button mainMenuBtn;
    
    @FXML
    public void initialize() {
    	// Both presenters in this package give the main menu button this same glyph.
    	mainMenuBtn.setGraphic(new MDL2IconFont("\uE72B"));
    }
    
    @SuppressWarnings("rawtypes")
	@FXML
    void resultsClicked() {
    	// The cast assumes the presenter registered under "ResultsView" is a ResultsPresenter; any
    	// other type throws ClassCastException here, before the view is switched.
    	ResultsPresenter resultsPresenter = (ResultsPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ResultsView");
    	resultsPresenter.initTable();
        SceneFactorySingleton.getInstance().showInMainView("ResultsView");
    }
    

    @SuppressWarnings("rawtypes")
	@FXML
    void statisticsClicked() {
    	// Uses the constant that StatisticsPresenter also uses for its own lookups, so the name
    	// cannot drift between the two classes.
    	StatisticsPresenter statisticsPresenter = (StatisticsPresenter) SceneFactorySingleton.getInstance().getPresenterForView(StatisticsPresenter.SCENE_NAME);
    	statisticsPresenter.initTable();
        SceneFactorySingleton.getInstance().showInMainView(StatisticsPresenter.SCENE_NAME);
    }
    
    
    @FXML
    void mainMenuBtnClicked() {
    	SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
    }



    
}
