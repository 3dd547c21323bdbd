/*
 * Controller for a view that shows one file. setLogFile puts the given path in the label and the
 * whole file's text in the text area. The back handler returns to the information screen.
 */
package com.telratec.st_caplink.gui.info.debug;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.info.InformationPresenter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

public class LogPresenter implements Presenter {
    public static final String SCENE_NAME = "LogView";

    @FXML
    Label lblName;

    @FXML
    TextArea txtContent;

    @FXML
    public void initialize() {
    }

    @FXML
    void backBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView(InformationPresenter.SCENE_NAME);
    }

    public void setLogFile(String filepath) {
        lblName.setText(filepath);

        try {
            // The whole file is read into memory and decoded with the platform default charset; if
            // reading fails, the text area keeps whatever it held before.
            txtContent.setText(new String(Files.readAllBytes(Paths.get(filepath))));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
