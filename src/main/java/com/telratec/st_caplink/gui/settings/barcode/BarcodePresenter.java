/*
 * Edits a pair of barcode bounds, a beginning and an ending value from 0 to 100, each gated by a
 * checkbox, and hands them back to the view that opened this screen. Checkbox listeners enable the
 * spinner and write text into its editor. Editor text listeners parse that text into beginInput
 * and endInput, and the setters tick the checkbox again for a non-zero value. The back button
 * passes the bounds to the origin view's presenter when it is a SelectByIDPresenter, then shows
 * that view.
 */
package com.telratec.st_caplink.gui.settings.barcode;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.testplan.selecttestpan.selectbyid.SelectByIDPresenter;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import jfxtras.styles.jmetro.MDL2IconFont;

/**
 * Presenter for the barcode view.
 */
public class BarcodePresenter implements Presenter {

    public static final String SCENE_NAME = "BarcodeView";

    @FXML
    HBox content;

    @FXML
    GridPane mainPane;

    @FXML
    Spinner<Integer> spBeginning;

    @FXML
    Spinner<Integer> spEnding;

    @FXML
    private Button btnBack;

    @FXML
    private CheckBox chbBeginning;

    @FXML
    private CheckBox chbEnding;

    /**
     * Screen that backBtnClicked returns to; it stays the main menu unless setNameOfOriginView
     * changes it.
     */
    private String nameOfOriginView = "MainMenuView";
    /**
     * A value of 0 means the bound is unused; the checkbox listeners write 0 when unchecked and
     * propose 1 when checked.
     */
    private int beginInput = 0;
    private int endInput = 0;

    @FXML
    public void initialize() {
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));

        // Both spinners take integers from 0 to 100 and start at 0, which matches the unchecked
        // state.
        SpinnerValueFactory<Integer> valueFactoryBegin = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, 0);
        SpinnerValueFactory<Integer> valueFactoryEnd = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, 0);
        spBeginning.setValueFactory(valueFactoryBegin);
        spEnding.setValueFactory(valueFactoryEnd);

        chbBeginning.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue) {
                spBeginning.setDisable(false);
                // A remembered value is restored, otherwise 1 is proposed. For example,
                // setBeginInput(5) stores 5 and ticks the box, and this listener then writes "5"
                // into the editor. Checking by hand with beginInput at 0 writes "1".
                if(beginInput == 0) {
                    spBeginning.getEditor().setText("1");
                } else {
                    spBeginning.getEditor().setText(""+beginInput);
                }
                // By the time this event fires, the text listener has already run synchronously
                // from setText and updated beginInput.
                spBeginning.fireEvent(new ActionEvent());
            } else {
                // Writing "0" makes the text listener set beginInput to 0, so checking the box
                // again proposes 1 rather than the old value.
                spBeginning.getEditor().setText("0");
                spBeginning.fireEvent(new ActionEvent());
                spBeginning.setDisable(true);
            }
        });

        chbEnding.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue) {
                spEnding.setDisable(false);
                if(endInput == 0) {
                    spEnding.getEditor().setText("1");
                } else {
                    spEnding.getEditor().setText(""+endInput);
                }
                spEnding.fireEvent(new ActionEvent());
            } else {
                spEnding.getEditor().setText("0");
                spEnding.fireEvent(new ActionEvent());
                spEnding.setDisable(true);
            }
        });

        // Both factories are integer factories, so the begin factory's converter is reused to
        // parse the ending spinner's text too.
        StringConverter<Integer> converter = valueFactoryBegin.getConverter();
        // The text is parsed on every edit, so typing "12" calls setBeginInput with 1 and then
        // with 12.
        spBeginning.getEditor().textProperty().addListener((observableValue, oldText, newText) -> setBeginInput(converter.fromString(observableValue.getValue())));
        spEnding.getEditor().textProperty().addListener((observableValue, oldText, newText) -> setEndInput(converter.fromString(observableValue.getValue())));
    }

    @FXML
    void backBtnClicked() {
        // Only a SelectByIDPresenter receives the bounds; any other origin view is simply shown
        // again.
        Object presenter = SceneFactorySingleton.getInstance().getPresenterForView(getNameOfOriginView());
        if(presenter instanceof SelectByIDPresenter) {
            ((SelectByIDPresenter)presenter).setBarcodeBounds(getBeginInput(), getEndInput());
        }
        SceneFactorySingleton.getInstance().showInMainView(getNameOfOriginView());
    }

    public String getNameOfOriginView() {
        return nameOfOriginView;
    }

    public void setNameOfOriginView(String nameOfOriginView) {
        this.nameOfOriginView = nameOfOriginView;
    }

    public int getBeginInput() {
        return beginInput;
    }

    /**
     * A non-zero value ticks the checkbox, whose listener writes the value back into the editor.
     * Zero leaves the checkbox unchanged, so unticking is done only by the user.
     */
    public void setBeginInput(int beginInput) {
        System.out.println("beginInput = " + beginInput);
        this.beginInput = beginInput;
        if(beginInput != 0) {
            chbBeginning.setSelected(true);
        }
    }

    public int getEndInput() {
        return endInput;
    }

    /**
     * Same rules as setBeginInput for the ending bound: a non-zero value ticks chbEnding, and zero
     * leaves it unchanged.
     */
    public void setEndInput(int endInput) {
        System.out.println("endInput = " + endInput);
        this.endInput = endInput;
        if(endInput != 0) {
            chbEnding.setSelected(true);
        }
    }

    public Node getContent() {
        return content;
    }
}
