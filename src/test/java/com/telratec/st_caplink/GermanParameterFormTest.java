/*
 * Switches the language to German from the settings, answers the notification the switch shows
 * with X, and opens the first capacity test's parameter form. It then waits until the form's
 * labels include the German names of the lower and upper limits and of the frequency. The form is
 * loaded after the switch, so its labels are built in the new language.
 */
package com.telratec.st_caplink;

import static com.telratec.st_caplink.AppDriver.*;
import static org.junit.Assert.*;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.junit.Test;

/** The parameter form on a machine switched to German (its screens load after the switch). */
public class GermanParameterFormTest {

    @Test
    public void theCapacityStepsFormShowsTheGermanNamesOfItsLimits() throws Exception {
        startToMainMenu();
        SettingsTest.openSettings();
        fire("SettingsView", "languageBtn");
        fx(() -> {
            ChoiceBox<String> languages = field(presenter("LanguageView"), "chbLang");
            languages.setValue("Deutsch");
            return null;
        });
        answer("X");
        show("MainMenuView");
        fire("MainMenuView", "testBySingleStepBtn");
        SingleTestTest.pickCapacityTest(0, 0);
        // Polled for up to 30 seconds on the JavaFX thread, since the grid may fill after the
        // screen is shown.
        waitFor(() -> {
            GridPane grid = field(presenter("ParameterView"), "parameterGrid");
            return grid.getChildren().stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText())
                    .collect(java.util.stream.Collectors.toList()).containsAll(java.util.List.of("Untere Grenze", "Obere Grenze", "Frequenz"));
        }, "the German parameter names");
    }
}
