/*
 * Presenter of a menu screen whose buttons move the main view back to the main menu, to the
 * select-by-ID screen or to the test plan list. Each forward handler first shows the target scene
 * through SceneFactorySingleton. It then fetches that scene's presenter from the same singleton to
 * set it up, and tells the TestPlanExecutionPresenter which view the run is started from.
 * updateGui enables or disables the selection buttons by Shiro role checks.
 */
package com.telratec.st_caplink.gui.testplan.selecttestpan;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.testplan.editor.TestPlanPresenter;
import com.telratec.st_caplink.gui.testplan.execution.TestPlanExecutionPresenter;
import com.telratec.st_caplink.gui.testplan.selecttestpan.selectbyid.SelectByIDPresenter;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.apache.shiro.SecurityUtils;

public class SelectTestPlanPresenter implements Presenter {

    public static final String SCENE_NAME = "SelectTestPlanView";

    @FXML Button btnBack,
                btnSelectByID,
                btnSelectManually,
                btnEditTestplans;

    @FXML
    public void initialize(){

        // Only the back button gets an MDL2 font glyph as its graphic; the other buttons keep what
        // the FXML gives them.
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));
    }

    @FXML
    void backBtnClicked(){

        SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
    }

    @FXML
    void selectByIDBtnClicked(){

        // The ID screen is shown first, then its text field is focused, and the execution
        // presenter is told that the run starts from SelectByIDView.
        SceneFactorySingleton.getInstance().showInMainView(SelectByIDPresenter.SCENE_NAME);
        SelectByIDPresenter selectByIDPresenter = (SelectByIDPresenter)SceneFactorySingleton.getInstance().getPresenterForView(SelectByIDPresenter.SCENE_NAME);
        selectByIDPresenter.focusIDTextField();
        TestPlanExecutionPresenter testPlanExecutionPresenter = (TestPlanExecutionPresenter)SceneFactorySingleton.getInstance().getPresenterForView("TestPlanExecutionView");
        testPlanExecutionPresenter.setStartedFromView(SelectByIDPresenter.SCENE_NAME);
    }

    @FXML
    void selectManuallyBtnClicked(){

        SceneFactorySingleton.getInstance().showInMainView("TestPlanView");
        TestPlanPresenter testPlanPresenter = (TestPlanPresenter)SceneFactorySingleton.getInstance().getPresenterForView("TestPlanView");
        // Same scene and same start view as editTestplansBtnClicked; only the mode set on the
        // presenter differs, selector instead of editor.
        testPlanPresenter.setSelectorMode();
        TestPlanExecutionPresenter testPlanExecutionPresenter = (TestPlanExecutionPresenter)SceneFactorySingleton.getInstance().getPresenterForView("TestPlanExecutionView");
        testPlanExecutionPresenter.setStartedFromView("TestPlanView");
    }

    @FXML
    void editTestplansBtnClicked(){

        SceneFactorySingleton.getInstance().showInMainView("TestPlanView");
        TestPlanPresenter testPlanPresenter = (TestPlanPresenter)SceneFactorySingleton.getInstance().getPresenterForView("TestPlanView");
        testPlanPresenter.setEditorMode();
        TestPlanExecutionPresenter testPlanExecutionPresenter = (TestPlanExecutionPresenter)SceneFactorySingleton.getInstance().getPresenterForView("TestPlanExecutionView");
        testPlanExecutionPresenter.setStartedFromView("TestPlanView");
    }


    public void updateGui(){

        // With roles off, the method returns without touching the buttons, so any disabled state
        // set earlier stays. With roles on, each button is disabled exactly when the current Shiro
        // subject lacks its role. For example, a subject holding only TEST_PLAN_EDITOR gets just
        // btnEditTestplans enabled. btnBack is never checked.
        if(ST_Caplink.areRolesEnabled()) {
            btnEditTestplans.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.TEST_PLAN_EDITOR.toString()));
            btnSelectByID.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.TEST_PLAN_EXECUTOR_BY_ID.toString()));
            btnSelectManually.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.TEST_PLAN_EXECUTOR_MANUALLY.toString()));
        }
    }
}
