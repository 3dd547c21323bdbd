/*
 * Sets up a device configuration form made of choice boxes and spinners, and hosts a swappable
 * step configuration view inside its grid. initialize fills each choice box with fixed options,
 * selects the first of each, and gives the spinners bounded value factories that commit typed text
 * when focus is lost. setTestStepConfigViewAndPresenter embeds a step view and keeps its
 * presenter, which the start button later uses. setConfirmButton decides whether that button
 * triggers a measurement or adds the step to the current test plan and opens the test plan view.
 * So a step view must be set before the start button is pressed.
 */
package com.telratec.st_caplink.gui.single_test.deviceConfig;

import com.airhacks.afterburner.views.FXMLView;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.single_test.SingleTestPresenter;
import com.telratec.st_caplink.gui.single_test.step.SingleTestStepPresenter;
import com.telratec.st_caplink.gui.testplan.editor.TestPlanPresenter;

import java.math.BigDecimal;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.GridPane;
import javafx.util.converter.BigDecimalStringConverter;

import jfxtras.styles.jmetro.MDL2IconFont;

public class DeviceConfigPresenter implements Presenter {

	public static final String SCENE_NAME = "DeviceConfigView";

	@FXML
	private Button mainMenuBtn;
	@FXML
	GridPane mainPane;

	@FXML
	private Spinner<BigDecimal> biasSpinner;
	@FXML
	private Spinner<Integer> frequencySpinner;
	@FXML
	private Spinner<Integer> levelSpinner;
	@FXML
	private ChoiceBox<String> cmbFunction;
	@FXML
	private ChoiceBox<String> rangeChoicebox;
	@FXML
	private ChoiceBox<String> speedChoicebox;
	@FXML
	private ChoiceBox<String> levelChoicebox;
	@FXML
	private Label testFunctionLabel;
	@FXML
	private Label testFrequencyLabel;
	@FXML
	private Label levelLabel;
	@FXML
	private Label testRangeLabel;
	@FXML
	private Label testBiasLabel;
	@FXML
	private Label testSpeedLabel;
	@FXML
	Button btnStart;

	/**
	 * The embedded step view and its presenter stay null until setTestStepConfigViewAndPresenter
	 * runs; both start-button actions go through the presenter.
	 */
	private Node testConfigView;
	private SingleTestStepPresenter singleTestStepPresenter;


	@FXML
	public void initialize() {
		mainMenuBtn.setGraphic(new MDL2IconFont("\uE72B"));

		ObservableList<String> functionStrings = FXCollections.observableArrayList(
				"Cp-D",
				"Cp-Q",
				"Cp-G",
				"Cp-Rp",
				"Cs-D",
				"Cs-Q",
				"Cs-Rs");
		cmbFunction.setItems(functionStrings);
		// Selecting the first item means getFunction returns "Cp-D" by default instead of null.
		cmbFunction.getSelectionModel().selectFirst();

		ObservableList<String> levelStrings = FXCollections.observableArrayList("V", "mA");
		levelChoicebox.setItems(levelStrings);
		levelChoicebox.getSelectionModel().selectFirst();

		ObservableList<String> speedStrings = FXCollections.observableArrayList("Fast", "Med", "Slow");
		speedChoicebox.setItems(speedStrings);
		speedChoicebox.getSelectionModel().selectFirst();

		ObservableList<String> rangeStrings = FXCollections.observableArrayList(
				"Auto",
				"10",
				"30",
				"100",
				"300",
				"1.000",
				"3.000",
				"10.000",
				"30.000",
				"100.000");
		rangeChoicebox.setItems(rangeStrings);
		rangeChoicebox.getSelectionModel().selectFirst();


		// A custom factory clamps BigDecimal values to the range 1 to 1000000 in whole steps. For
		// example, a value of 3 after decrement(5) gives -2, which is below 1, so the value
		// becomes 1. Only increment and decrement clamp; a value set directly, typed text
		// included, is kept as it is.
		SpinnerValueFactory<BigDecimal> biasValueFactory = new SpinnerValueFactory<BigDecimal>() {
			final BigDecimal lowerLimit = new BigDecimal(1);
			final BigDecimal upperLimit = new BigDecimal(1000000);

			@Override
			public void decrement(int steps) {
				// A null value is replaced by 1 before the arithmetic, so add is never called on
				// null.
				if (getValue() == null) {
					setValue(new BigDecimal(1));
				}
				BigDecimal newValue = getValue().add(new BigDecimal(-1 * steps));
				// compareTo ignores scale, so 0.50 and 0.5 are treated alike; the only results it
				// returns here are -1, 0 and 1.
				if (newValue.compareTo(lowerLimit) == -1) {
					setValue(lowerLimit);
				} else {
					setValue(newValue);
				}
			}

			@Override
			public void increment(int steps) {
				if (getValue() == null) {
					setValue(new BigDecimal(1));
				}
				BigDecimal newValue = getValue().add(new BigDecimal(1 * steps));
				// For example, 999999.5 plus one step gives 1000000.5, which is above the limit,
				// so the value becomes 1000000.
				if (newValue.compareTo(upperLimit) == 1) {
					setValue(upperLimit);
				} else {
					setValue(newValue);
				}
			}
		};
		// The converter turns typed text into the value, so the editor's text is committed.
		biasValueFactory.setConverter(new BigDecimalStringConverter());
		biasSpinner.setValueFactory(biasValueFactory);
		biasSpinner.setEditable(true);
		// The starting value has scale 2, and adding whole steps keeps that scale, so one
		// increment from 1.00 shows 2.00.
		biasSpinner.getValueFactory().setValue(new BigDecimal("1.00"));

		biasSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				biasSpinner.increment(0); // won't change value, but will commit editor
			}
		});

		// Value factory frequency.
		frequencySpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(20, 1000000, 20, 100));
		// The factory above runs from 20 to 1000000, starts at 20 and steps by 100, so one
		// increment from 20 gives 120 and the value never goes past the bounds.
		frequencySpinner.setEditable(true);

		frequencySpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				frequencySpinner.increment(0); // won't change value, but will commit editor
			}
		});

		// Value factory level.
		levelSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(20, 1000000, 20, 100));
		// The level spinner uses the same range, start value and step as the frequency spinner.
		levelSpinner.setEditable(true);

		levelSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				levelSpinner.increment(0); // won't change value, but will commit editor
			}
		});
	}

	public void mainMenuBtnClicked() {
		// Goes back to the single-test view.
		SceneFactorySingleton.getInstance().showInMainView("SingleTestView");
	}

	public String getFunction() {
		return cmbFunction.getValue();
	}

	/**
	 * Each call replaces both the icon and the handler, so the most recent call decides what the
	 * start button does.
	 */
	public void setConfirmButton(boolean isStepPartOfTestPlan) {
		if (isStepPartOfTestPlan) {
			btnStart.setGraphic(new MDL2IconFont("\uE710"));
			btnStart.setOnAction(event -> addToTestPlan());
		} else {
			btnStart.setGraphic(new MDL2IconFont("\uEDB5"));
			btnStart.setOnAction(event -> triggerMeasurement());
		}
	}

	public void setTestStepConfigViewAndPresenter(FXMLView view) {
		// The previous step view is removed first, so only one occupies the area at column 0, row
		// 5, spanning 8 columns and 2 rows.
		if (testConfigView != null) {
			mainPane.getChildren().remove(testConfigView);
		}
		mainPane.add(view.getView(), 0, 5, 8, 2);
		testConfigView = view.getView();
		// The view's presenter must be a SingleTestStepPresenter, or the cast throws
		// ClassCastException.
		singleTestStepPresenter = (SingleTestStepPresenter) view.getPresenter();
	}

	void triggerMeasurement() {
		singleTestStepPresenter.triggerMeasurement();
	}

	void addToTestPlan() {
		// The step is appended to the plan held by the SingleTestView presenter, and the test plan
		// presenter is asked to reselect that plan before its view is shown.
		SingleTestPresenter singleTestPresenter = (SingleTestPresenter) SceneFactorySingleton.getInstance().getPresenterForView("SingleTestView");
		singleTestPresenter.getTestPlan().add(singleTestStepPresenter.getTestStep());
		TestPlanPresenter testPlanPresenter = (TestPlanPresenter) SceneFactorySingleton.getInstance().getPresenterForView("TestPlanView");
		testPlanPresenter.triggerReselectTestPlan(singleTestPresenter.getTestPlan());
		SceneFactorySingleton.getInstance().showInMainView("TestPlanView");
	}
}
