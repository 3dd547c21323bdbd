/*
 * A JavaFX preloader whose init and start do nothing, so it never shows a window.
 */
package com.telratec.st_caplink;

import javafx.application.Preloader;
import javafx.stage.Stage;

public class ST_Caplink_Preloader extends Preloader
{
    @Override
    public void init() throws Exception{}

    @Override
    public void start(Stage primaryStage) throws Exception{}
}
