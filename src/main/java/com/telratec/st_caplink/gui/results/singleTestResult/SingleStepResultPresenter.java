/*
 * Displays one test step and its outcome in the content box that FXML injects. setViewForStep can
 * only run after FXML loading has filled content. Each call appends a new pane and icon to the box
 * and keeps the earlier ones.
 */
package com.telratec.st_caplink.gui.results.singleTestResult;

import com.telratec.st_caplink.gui.testplan.editor.TestStepPresenter;
import com.telratec.st_caplink.gui.testplan.editor.TestStepView;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import jfxtras.styles.jmetro.MDL2IconFont;

public class SingleStepResultPresenter {

	@FXML
	private VBox content;

	@FXML
	public void initialize() {

	}

	public void setViewForStep(TestStep step) {
		// Add the TestStep Data to the TestStepView
		TestStepView testStepView = new TestStepView();
		TestStepPresenter testStepPresenter = (TestStepPresenter) testStepView.getPresenter();
		testStepPresenter.setTestStep(step, true); // set the teststep in the view

		// The cast requires the root of the test step FXML to be a TitledPane; the 500 height cap
		// keeps a long step from pushing the icon far down.
		TitledPane stepView = (TitledPane) testStepView.getView();
		stepView.setMaxHeight(500);

		// This default glyph stays unstyled for an unfinished step and turns tomato for a finished
		// failed one. Only a step that is both finished and successful gets the replacement glyph
		// in light green.
		MDL2IconFont icon = new MDL2IconFont("\uea39");
		icon.setSize(50);

		// result icon
		if (step.wasSuccesful() && step.isFinished()) {
			icon = new MDL2IconFont("\uE930");
			icon.setSize(50);
			icon.setStyle("-fx-text-fill: lightgreen");
		}else if (step.isFinished()) {
			icon.setStyle("-fx-text-fill: tomato");
			}
			
		content.getChildren().addAll(new Node[] { stepView, icon });
	}

}
