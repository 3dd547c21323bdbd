/*
 * Lets the user resize an undecorated stage with the mouse, through one event filter per scene.
 * Moving or pressing the pointer records whether it lies in a band BORDER pixels wide along the
 * right or bottom edge, and sets the matching resize cursor. Dragging then sets the stage width or
 * height to the pointer position. The filter is kept in the scene's properties under the
 * ResizeHelper class key, so that removal finds the same instance and a repeated add replaces it
 * instead of stacking a second filter. Both calls do nothing while the stage has no scene, so add
 * must come after setScene.
 */
package com.telratec.st_caplink.utils;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * The stage is undecorated, so it has no borders to drag. This lets the user resize it by
 * dragging its right and bottom edges.
 */
public class ResizeHelper {

    /**
     * Width of the grab band in pixels: in a scene 800 wide, x above 795 counts as the right edge.
     */
    private static final int BORDER = 5;

    public static void addResizeListener(Stage stage) {
        removeResizeListener(stage);
        Scene scene = stage.getScene();
        if (scene == null) {
            return;
        }
        ResizeListener listener = new ResizeListener(stage);
        // Stored so that removeResizeListener can take this exact instance out.
        scene.getProperties().put(ResizeHelper.class, listener);
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, listener);
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, listener);
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, listener);
    }

    public static void removeResizeListener(Stage stage) {
        Scene scene = stage.getScene();
        if (scene == null) {
            return;
        }
        Object listener = scene.getProperties().remove(ResizeHelper.class);
        if (listener instanceof ResizeListener) {
            scene.removeEventFilter(MouseEvent.MOUSE_MOVED, (ResizeListener) listener);
            scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, (ResizeListener) listener);
            scene.removeEventFilter(MouseEvent.MOUSE_DRAGGED, (ResizeListener) listener);
            // Resets the cursor, which the last move may have left as a resize arrow.
            scene.setCursor(Cursor.DEFAULT);
        }
    }

    private static class ResizeListener implements EventHandler<MouseEvent> {
        private final Stage stage;
        /**
         * Set only on move or press and kept through the drag, so resizing continues after the
         * pointer leaves the band.
         */
        private boolean right;
        private boolean bottom;

        ResizeListener(Stage stage) {
            this.stage = stage;
        }

        @Override
        public void handle(MouseEvent event) {
            Scene scene = stage.getScene();
            if (MouseEvent.MOUSE_MOVED.equals(event.getEventType()) || MouseEvent.MOUSE_PRESSED.equals(event.getEventType())) {
                right = event.getSceneX() > scene.getWidth() - BORDER;
                bottom = event.getSceneY() > scene.getHeight() - BORDER;
                scene.setCursor(right && bottom ? Cursor.SE_RESIZE : right ? Cursor.E_RESIZE
                        : bottom ? Cursor.S_RESIZE : Cursor.DEFAULT);
            } else if (MouseEvent.MOUSE_DRAGGED.equals(event.getEventType())) {
                if (right) {
                    // Scene x is measured from the scene's left edge, so the width follows the
                    // pointer but never goes below the minimum: a drag to x 300 with minWidth 400
                    // gives 400.
                    stage.setWidth(Math.max(stage.getMinWidth(), event.getSceneX()));
                }
                if (bottom) {
                    stage.setHeight(Math.max(stage.getMinHeight(), event.getSceneY()));
                }
            }
        }
    }
}
