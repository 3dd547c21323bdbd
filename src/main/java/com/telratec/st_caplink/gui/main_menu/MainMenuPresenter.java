/*
 * Runs the main menu screen. Each button handler logs the click and asks SceneFactorySingleton to
 * swap the main view by its view name. Some handlers also fetch that view's presenter to refresh
 * or set it up, either before or after the view is shown. updateGui enables or disables menu items
 * from two global checks in ST_Caplink: first whether the shareware period has ended, then whether
 * roles are enabled, which reads the current Shiro subject.
 */
package com.telratec.st_caplink.gui.main_menu;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.settings.SettingsPresenter;
import com.telratec.st_caplink.gui.single_test.SingleTestPresenter;
import com.telratec.st_caplink.gui.testplan.selecttestpan.SelectTestPlanPresenter;
import com.telratec.st_caplink.gui.workstation.WorkstationPresenter;
import com.telratec.st_caplink.utils.UpdateManager;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainMenuPresenter implements Presenter
{
	private static final transient Logger log = LoggerFactory.getLogger(MainMenuPresenter.class);
    public static final String SCENE_NAME = "MainMenuView";
    @FXML private ChoiceBox<Locale> localeChoiceBox;
    @FXML private Button workstationBtn, informationBtn, settingsBtn;
    @FXML private Button testBySingleStepBtn, testByTestplanBtn;
    @FXML private Label workstationLabel, informationLabel, settingsLabel_text, testBySingleStepLabel, testByTestplanLabel;

    @FXML
    public void initialize()
    {
		// check for new Software version
		UpdateManager.getInstance().checkForUpdates();
    }

    @FXML
    void exit(ActionEvent event)
    {
    	// Shutdown is delegated entirely to ST_Caplink.exit; nothing in this presenter is cleaned
    	// up.
    	ST_Caplink.exit();
    }

    @FXML
    void localeSelected(MouseEvent event)
    {
    }

    @FXML
    void settingsClicked(ActionEvent event)
    {
		log.info("Settings called!!!");
		// The presenter is looked up and refreshed before the view is shown, so updateGui has run
		// by the time the screen appears. If the lookup returns null, only the refresh is skipped
		// and the view is still shown.
		SettingsPresenter p = (SettingsPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SettingsView");
		if (null != p)
		{
			p.updateGui();
		}
		SceneFactorySingleton.getInstance().showInMainView("SettingsView");
    }

    @FXML
    void informationClicked(ActionEvent event)
    {
		log.info("Information called!!!");
		SceneFactorySingleton.getInstance().showInMainView("InformationView");
    }

    @FXML
    void testBySingleStepClicked(ActionEvent event)
    {
		log.info("TestBySingleStep called!!!");
		SceneFactorySingleton.getInstance().showInMainView("SingleTestView");
		// Here the view is shown first and its presenter fetched afterwards, then asked to build
		// device tabs and given false and null through setStepPartOfTestPlan.
		SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
		singleTestPresenter.createTabsForDevices();
		singleTestPresenter.setStepPartOfTestPlan(false, null);

    }

    
    @FXML
    void testByTestPlanClicked(ActionEvent event)
    {
		log.info("TestByByTestPlan called!!!");
		SceneFactorySingleton.getInstance().showInMainView("SelectTestPlanView");

		// As with single step, the view is shown before its presenter is refreshed.
		SelectTestPlanPresenter selectTestPlanPresenter = (SelectTestPlanPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SelectTestPlanView");
		selectTestPlanPresenter.updateGui();

    }

    @FXML
    void workstationClicked(ActionEvent event)
    {
		log.info("Workstation called!!!");
		// Same order as settings: refresh if a presenter exists, then show.
		WorkstationPresenter p = (WorkstationPresenter) SceneFactorySingleton.getInstance().getPresenterForView("WorkstationView");
		if (null != p)
		{
			p.updateGui();
		}
		SceneFactorySingleton.getInstance().showInMainView("WorkstationView");
    }
    
    @FXML
    void resultsClicked()
    {
		// Only swaps the view, with no log entry and no presenter refresh.
		SceneFactorySingleton.getInstance().showInMainView("ResultsMenuView");
    }

	public void updateGui()
	{
		// The shareware check wins. When it is true the role check is never reached, so role rules
		// do not apply in that state.
		if (ST_Caplink.getIsSharewareModeEnd())
		{
			// shareware period over: only the test plan items get disabled
			testByTestplanBtn.setDisable(true);
			workstationBtn.setDisable(false);
			settingsBtn.setDisable(false);
			informationBtn.setDisable(false);
			testByTestplanLabel.setDisable(true);
			workstationLabel.setDisable(false);
			settingsLabel_text.setDisable(false);
			informationLabel.setDisable(false);
			testBySingleStepBtn.setDisable(false);
			testBySingleStepLabel.setDisable(false);
		}
		// enable menu options according to user roles
		else if (ST_Caplink.areRolesEnabled())
		{
			// Only the single-step button follows the role here; its label and the other items
			// keep whatever disabled state they had. When neither branch applies, nothing is
			// changed.
			testBySingleStepBtn.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.SINGLE_TESTER.toString()));
		}
	}
}
