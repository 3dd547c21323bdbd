/*
 * Controller for the software screen. On initialize it sets the back icon and loads a bundled HTML
 * page of open-source licences into a web view. The back button returns to the information screen.
 */
package com.telratec.st_caplink.gui.info.software;

import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.info.InformationPresenter;

import java.net.URL;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.web.WebView;

import jfxtras.styles.jmetro.MDL2IconFont;

public class SoftwarePresenter implements Presenter {
    public static final String SCENE_NAME = "SoftwareView";

    @FXML
    private Button btnBack;

    @FXML
    private WebView webViewLicenses;

    @FXML
    public void initialize() {
        btnBack.setGraphic(new MDL2IconFont("\uE72B"));

        loadLicenses();
    }

    private void loadLicenses() {
        try {
            // We load the file from the resources folder.
            URL url = getClass().getResource("/open_source_licences.html");

            // getResource returns null when the file is not at the classpath root; the web view
            // then stays blank and only a message goes to standard error.
            if (url != null) {
                webViewLicenses.getEngine().load(url.toExternalForm());
            } else {
                System.err.println("Could not find open_source_licences.html in resources.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void backBtnClicked() {
        SceneFactorySingleton.getInstance().showInMainView(InformationPresenter.SCENE_NAME);
    }
}
