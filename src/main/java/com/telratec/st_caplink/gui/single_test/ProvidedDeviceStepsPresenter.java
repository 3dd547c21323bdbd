/*
 * Builds a tab holding one button for each test step that a device plugin provides; pressing a
 * button opens the parameter view for that step. setTabNameAndInit sets the tab title and then
 * uses that same title as the plugin name to fetch the plugin's steps, so it needs the injected
 * tab and box to exist first. Each button's handler reads the plan state from the SingleTestView
 * presenter, passes it and the step to the ParameterView presenter, and then switches the main
 * view.
 */
package com.telratec.st_caplink.gui.single_test;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.single_test.step.device.parameter.ParameterPresenter;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;

import java.lang.invoke.MethodHandles;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvidedDeviceStepsPresenter implements Presenter {
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @FXML
    VBox vBoxProvidedTests;
    @FXML
    Tab tab;

    @FXML
    public void initialize() {
    }

    public void setTabNameAndInit(String name) {
        tab.setText(name);
        // The plugin is looked up by the tab's text, so the name passed in must match a registered
        // plugin name exactly.
        addButtonsForTests(DevicePluginManagerSingleton.getInstance().getDevicePluginByName(tab.getText()).getProvidedTests());
    }

    private void addButtonsForTests(List<DeviceTestStep> testSteps) {
        for (DeviceTestStep step : testSteps) {
            // The label is the ParameterView bundle entry keyed by the step's toString; a missing
            // key makes getString throw, which ends the loop and leaves the remaining steps
            // without buttons.
            Button btnTest = new Button(SceneFactorySingleton.getInstance().getView("ParameterView").getResourceBundle().getString(step.toString()));
            btnTest.setOnAction(event -> {
                // Both presenters are fetched when the button is clicked, not when it is built, so
                // plan state changed after the tab was created still applies.
                ParameterPresenter parameterPresenter = (ParameterPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ParameterView");
                SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
                parameterPresenter.setConfirmButton(singleTestPresenter.isStepPartOfTestPlan());
                parameterPresenter.setPartOfPlan(singleTestPresenter.isStepPartOfTestPlan());
                parameterPresenter.setTestPlan(singleTestPresenter.getTestPlan());
                parameterPresenter.setTestStep(step);
                parameterPresenter.initializeParametersForm();
                // The name is read before showInMainView, so it records the view that was showing
                // at the moment of the click.
                parameterPresenter.setNameOfPreviousView(SceneFactorySingleton.getInstance().getNameOfShowingView());
                SceneFactorySingleton.getInstance().showInMainView("ParameterView");
            });
            // The ID is the step's string followed by "Btn"; two steps with the same string would
            // get the same ID.
            btnTest.setId("" + step + "Btn");
            log.debug("Added Single Test button with ID: '" + step + "Btn'");
            vBoxProvidedTests.getChildren().add(btnTest);
        }
    }

    public Tab getTab() {
        return tab;
    }
}
