package com.telratec.st_caplink.gui.testplan.editor.add;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.single_test.SingleTestPresenter;
import com.telratec.st_caplink.gui.testplan.editor.TestPlanPresenter;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.TestPlanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import jfxtras.styles.jmetro.MDL2IconFont;

/**
 * This presenter is responsible for adding or editing a Testplan {@link TestPlan} to the
 * {@link AddTestPlanView}
 *
 */
public class AddTestPlanPresenter implements Presenter {
	
	/**
	 * Used to look up this view's resource bundle, so the alert text comes from the translations
	 * loaded with AddTestPlanView.
	 */
	public static final String SCENE_NAME = "AddTestPlanView";
	
	@FXML Button btnConfirm;
	@FXML Button btnBack;
	
	@FXML TextField txtName;
	@FXML TextField txtID;
	
	boolean editMode;
	TestPlan testPlanToEdit;
	
	/**
	 * Initializes the Presenter
	 */
	@FXML
    public void initialize() {
		btnBack.setGraphic(new MDL2IconFont("\uE72B"));
	    btnConfirm.setGraphic(new MDL2IconFont("\uE72A"));
    }
	
	/**
	 * Saves the changes after clicking "Confirm"
	 */
	@FXML
	void btnConfirmClicked() {
		// In create mode the new plan is built before the duplicate check. On a clash it is simply
		// dropped and the manager is left unchanged.
		if(!editMode) {
			// Get User Input
			TestPlan newTestPlan = new TestPlan(txtName.getText());
			newTestPlan.setSelectID(txtID.getText());
			// Check if testplan already exists
			if(containsName(TestPlanManager.getInstance().getTestPlans(), txtName.getText()) || containsID(TestPlanManager.getInstance().getTestPlans(), txtID.getText())) {
				showAlertTestPlanExists(txtName.getText(),txtID.getText());
				return;
			}
			// Add TestPlan to TestPlanManager
			TestPlanManager.getInstance().addTestPlan(newTestPlan);
			// Now show the Single Test View for navigation inside the new testplan
			SceneFactorySingleton.getInstance().showInMainView("SingleTestView");
			SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
			singleTestPresenter.createTabsForDevices();
			singleTestPresenter.setStepPartOfTestPlan(true, newTestPlan);
		}else {
			// check if testplan exists (without the one which is actual beeing edited)
			List<TestPlan> checkListForTestPlans = new ArrayList<TestPlan>(TestPlanManager.getInstance().getTestPlans());
			// The plan being edited is removed from a copy, so keeping its own name or ID is not
			// reported as a duplicate. The manager's own list is not modified here.
			checkListForTestPlans.remove(testPlanToEdit);
			if(containsName(checkListForTestPlans, txtName.getText()) || containsID(checkListForTestPlans,txtID.getText())) {
				showAlertTestPlanExists(txtName.getText(),txtID.getText());
				return;
			}
			TestPlanManager.getInstance().updateTestPlan(testPlanToEdit, txtName.getText(), txtID.getText());
			TestPlanPresenter testPlanPresenter = (TestPlanPresenter)SceneFactorySingleton.getInstance().getPresenterForView("TestPlanView");
			testPlanPresenter.refreshLstTestPlans();
			SceneFactorySingleton.getInstance().showInMainView("TestPlanView");
			// Clears the edit state so the next confirm creates a plan unless setEditMode is
			// called again.
			editMode = false;
			testPlanToEdit = null;
		}
	}
	
	/**
	 * Checks if testplan name already exists
	 * @param list List to check
	 * @param name Name which should be unique
	 * @return True if contains already
	 */
	public boolean containsName(final List<TestPlan> list, final String name){
	    // Compares against toString(), not getTestplanname(). The match is exact and
	    // case-sensitive, so "Plan" and "plan" count as different names.
	    return list.stream().filter(o -> o.toString().equals(name)).findFirst().isPresent();
	}
	
	
	/**
	 * Checks if testplan id already exists
	 * @param list List to check
	 * @param id Selection id which should be unique
	 * @return True if contains already
	 */
	public boolean containsID(final List<TestPlan> list, final String id){
	    // Exact, case-sensitive match. Every plan in the list must have a non-null select ID, or
	    // equals throws NullPointerException.
	    return list.stream().filter(o -> o.getSelectID().equals(id)).findFirst().isPresent();
	}
	
	private void showAlertTestPlanExists(String testplanName,String id) {
		ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
		SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
	
		// Both name and ID are quoted because either one may be the clash. The sentence is built
		// from three bundle keys that must all exist.
		sceneFactorySingleton.showWarningNotification(translation.getString("aTestPlanNamed")+"\""+testplanName+"\"" +translation.getString("orWithId")+ "\""+id+ "\"" +translation.getString("alreadyExists"), true);
	}
	
	/**
	 * Navigates back to the test plan view
	 * @param event
	 */
	@FXML
	void btnBackClicked(ActionEvent event) {
		// Back leaves edit mode, so the next confirm creates a plan.
		editMode = false;
		testPlanToEdit = null;
		SceneFactorySingleton.getInstance().showInMainView("TestPlanView");
	}
	
	/**
	 * Sets the edit mode
	 * @param editMode True if in edit mode, false for create mode
	 * @param testPlanToEdit Test plan which should be edited
	 */
	public void setEditMode(boolean editMode, TestPlan testPlanToEdit) {
		// testPlanToEdit must be non-null even when editMode is false, because the text fields are
		// filled from it.
		this.editMode = editMode;
		this.testPlanToEdit = testPlanToEdit;
		txtName.setText(testPlanToEdit.getTestplanname());
		txtID.setText(testPlanToEdit.getSelectID());
	}
	
}
