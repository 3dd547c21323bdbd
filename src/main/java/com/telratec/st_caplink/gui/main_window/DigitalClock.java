/*
 * A label that shows the current date and time, kept up to date by a looping JavaFX Timeline that
 * the constructor starts.
 */
package com.telratec.st_caplink.gui.main_window;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class DigitalClock extends Label {
    /**
     * Day.month.year on the first line, then a newline, two spaces and 24-hour time.
     */
    private static final DateTimeFormatter SHORT_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("dd.MM.yyyy\n  HH:mm:ss");

    public DigitalClock() {
        bindToTime();
        setStyle("-fx-font-size: 16px;");
        setMinWidth(80);
    }

    private void bindToTime()
    {
        // The key frame at zero seconds sets the text. The empty frame at one second sets the
        // cycle length, so each cycle updates the text once per second.
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.seconds(0),
                        (ActionEvent actionEvent) -> setText(
                                LocalDateTime.now().format(SHORT_TIME_FORMATTER)
                        )
                ),
                new KeyFrame(Duration.seconds(1))

        );
        // INDEFINITE makes the cycle repeat for the life of the label, since the timeline is never
        // stopped.
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }	
}
