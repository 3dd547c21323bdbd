/*
 * Fills a tab with one button for each LogicStep subtype found by scanning the logic step package,
 * creating each step through its no-argument constructor. init clears the box and rebuilds it, so
 * calling it again does not duplicate buttons. A button's handler sets up the ParameterView
 * presenter much like the device step buttons do, but it does not hand over a test plan, and then
 * it switches the main view.
 */
package com.telratec.st_caplink.gui.single_test;

import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.single_test.step.device.parameter.ParameterPresenter;
import com.telratec.st_caplink.testplan.teststeps.logic.LogicStep;

import java.lang.reflect.Constructor;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import org.reflections.Reflections;

public class ProvidedNonDeviceStepsPresenter {

    @FXML
    VBox vBoxProvidedTests;
    @FXML
    Tab tab;

    public void init() {
        addButtonsForTests();
    }

    public Tab getTab() {
        return tab;
    }

    private void addButtonsForTests() {
        // Clearing first lets init run repeatedly and still show each step only once.
        vBoxProvidedTests.getChildren().clear();

        // The set returned by the scan has no defined order, so the button order is not fixed.
        final Reflections reflections = new Reflections("com.telratec.st_caplink.testplan.teststeps.logic");
        Set<Class<? extends LogicStep>> allClasses =
                reflections.getSubTypesOf(LogicStep.class);

        Constructor<?> cons;
        // A class without a public no-argument constructor, or one that cannot be instantiated,
        // throws here or in newInstance and is skipped by the catch below.
        for (Class clazz : allClasses) {
            cons = null;
            try {
                cons = clazz.getConstructor();
                // One instance is made per class, and the handler captures it, so every click of
                // this button hands the same step object to the parameter view.
                LogicStep step = (LogicStep) cons.newInstance();

                Button btnTest = new Button(SceneFactorySingleton.getInstance().getView("ParameterView").getResourceBundle().getString(step.toString()));
                btnTest.setOnAction(event -> {
                    ParameterPresenter parameterPresenter = (ParameterPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ParameterView");
                    SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
                    parameterPresenter.setConfirmButton(singleTestPresenter.isStepPartOfTestPlan());
                    parameterPresenter.setPartOfPlan(singleTestPresenter.isStepPartOfTestPlan());

                    parameterPresenter.setTestStep(step);
                    parameterPresenter.initializeParametersForm();
                    parameterPresenter.setNameOfPreviousView(SceneFactorySingleton.getInstance().getNameOfShowingView());
                    SceneFactorySingleton.getInstance().showInMainView("ParameterView");
                });
                vBoxProvidedTests.getChildren().add(btnTest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
