/*
 * Controller for a debug screen that lists the log, text and properties files in a fixed logs
 * folder as buttons. Clicking a button replaces all buttons in the same container with a log view
 * showing that file. initialize rebuilds the list from scratch, and the back handler calls it
 * again, so the container holds buttons rather than an open log the next time the screen appears.
 */
package com.telratec.st_caplink.gui.info.debug;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.info.InformationPresenter;

import java.io.File;
import java.io.FilenameFilter;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import jfxtras.styles.jmetro.MDL2IconFont;

public class DebugPresenter implements Presenter {
    public static final String SCENE_NAME = "DebugView";

    public final String DATA_PATH = "C:\\ProgramData\\Sourcetronic\\ST®EOL\\logs\\";

    @FXML
    private Button btnBack;

    @FXML
    private VBox btnContainer;

    @FXML
    public void initialize() {
        // Clear all previous entries.
        btnContainer.getChildren().clear();

        // Set back button graphic.
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));

        File directoryPath = new File(DATA_PATH);
        FilenameFilter textFilefilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String lowercaseName = name.toLowerCase();
                // Matching is case-insensitive: "App.LOG" and "notes.Txt" pass, while "data.csv"
                // is left out.
                return (lowercaseName.endsWith(".log")
                        || lowercaseName.endsWith(".txt")
                        || lowercaseName.endsWith(".properties"));
            }
        };
        String filesList[] = directoryPath.list(textFilefilter);
        System.out.println("List of the text files in the specified directory:");
        // File.list returns null when the folder is missing or cannot be read, which leaves the
        // container empty; an empty array simply adds no buttons.
        if (filesList == null) {
            return;
        }
        for (String fileName : filesList) {
            Button btnLog = new Button(fileName); // Use the file name as the text of the button.
            btnLog.setMinWidth(120.0);
            btnLog.setOnAction(event -> { // Show the log file content in place of the buttons.
                // Clear all previous entries.
                btnContainer.getChildren().clear();
                LogView logView = new LogView();
                LogPresenter logPresenter = (LogPresenter) logView.getPresenter();
                logPresenter.setLogFile(directoryPath + "\\" + fileName);
                btnContainer.getChildren().add(logView.getView());
            });
            btnContainer.getChildren().add(btnLog);
        }
    }

    @FXML
    void backBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView(InformationPresenter.SCENE_NAME);
        // Rebuilding after navigating away puts the file buttons back in place of any log view
        // left in the container.
        initialize();
    }
}
