/*
 * Holds one statistics row for a named item, keeping its pass and fail counts as decimal text in
 * JavaFX properties so bound table cells follow each change. Both counters start at "0".
 */
package com.telratec.st_caplink.utils;

import java.text.DecimalFormat;

import javafx.beans.property.SimpleStringProperty;

public class StatisticsTableValue {
    private final DecimalFormat scientific = new DecimalFormat("0.#####E0"); // wissenschaftliche Darstellung
    private final DecimalFormat df = new DecimalFormat("#.#####"); // Dezimaldarstellung

    private SimpleStringProperty nameProperty;
    private SimpleStringProperty passProperty;
    private SimpleStringProperty failProperty;

    public StatisticsTableValue(String name){
        nameProperty = new SimpleStringProperty(name);
        passProperty = new SimpleStringProperty("0");
        failProperty = new SimpleStringProperty("0");
    }

    public StatisticsTableValue(){
        nameProperty = new SimpleStringProperty("");
        passProperty = new SimpleStringProperty("0");
        failProperty = new SimpleStringProperty("0");
    }

    public SimpleStringProperty getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String name) {
        nameProperty.set(name);
    }

    public SimpleStringProperty getPassProperty() {
        return passProperty;
    }

    public SimpleStringProperty getFailProperty() {
        return failProperty;
    }

    public void incrementPass() {
        // Parses the current text, adds one and writes it back, e.g. "4" becomes "5"; because the
        // property is handed out by its getter, text set elsewhere to a non-number makes parseInt
        // throw here.
        passProperty.set(String.valueOf(Integer.parseInt(passProperty.get()) + 1));
    }

    public void incrementFail() {
        failProperty.set(String.valueOf(Integer.parseInt(failProperty.get()) + 1));
    }
}
