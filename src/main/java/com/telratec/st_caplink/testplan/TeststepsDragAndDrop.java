/*
 * Adds drag-and-drop reordering to the titled panes that show the steps of the selected test plan
 * in an accordion. Dragging a pane carries its position in the accordion as text under a private
 * data format. Dropping onto another pane moves the step at that position to the drop position in
 * the plan, renumbers the steps, and asks the presenter to reselect the plan and the moved step.
 * The pane order must match the step order in the plan, since accordion indexes are used as step
 * indexes.
 */
package com.telratec.st_caplink.testplan;

import com.telratec.st_caplink.gui.testplan.editor.TestPlanPresenter;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

public class TeststepsDragAndDrop {

    /**
     * Custom format, so drag-over accepts only drags that started from a step pane and refuses
     * other content such as text or files.
     */
    private static final DataFormat TEST_STEP_DATA_FORMAT = new DataFormat("com.telratec.st_caplink.testplan.TestStepIndex");

    public static void setupDragAndDrop(TitledPane titledPane, TestStep step, TestPlanPresenter presenter,
                                        Accordion accordionPane, ListView<TestPlan> lstTestPlans) {

        titledPane.setOnDragDetected(event -> {

            Dragboard db = titledPane.startDragAndDrop(TransferMode.MOVE);

            ClipboardContent content = new ClipboardContent();
            // The source position is read when the drag starts and travels as a string.
            int index = accordionPane.getPanes().indexOf(titledPane);

            content.put(TEST_STEP_DATA_FORMAT, String.valueOf(index));
            db.setContent(content);

            Label dragLabel = new Label(titledPane.getText());
            dragLabel.setStyle("-fx-background-color: white; -fx-padding: 5px; -fx-border-color: black; -fx-font-size: 14px;");
            // the label needs a scene so its style is applied in the snapshot
            new Scene(dragLabel);

            // Snapshot of the label with the pane's title, shown under the cursor while dragging.
            WritableImage dragImage = dragLabel.snapshot(new SnapshotParameters(), null);
            db.setDragView(dragImage);

            event.consume();
        });

        titledPane.setOnDragOver(event -> {
            // Refuses a drop on the pane that started the drag; the index check in the drop
            // handler also blocks that case.
            if (event.getGestureSource() != titledPane && event.getDragboard().hasContent(TEST_STEP_DATA_FORMAT)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        titledPane.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            if (db.hasContent(TEST_STEP_DATA_FORMAT)) {
                try {

                    // A payload that is not a number is caught below, and the drop is reported as
                    // failed.
                    int draggedIndex = Integer.parseInt((String) db.getContent(TEST_STEP_DATA_FORMAT));
                    int dropIndex = accordionPane.getPanes().indexOf(titledPane);

                    TestPlan currentTestPlan = lstTestPlans.getSelectionModel().getSelectedItem();

                    if (currentTestPlan != null && draggedIndex != -1 && dropIndex != -1 && draggedIndex != dropIndex) {
                        // The step object is kept before reordering so the presenter can reselect
                        // the same step afterward.
                        TestStep draggedStep = currentTestPlan.get(draggedIndex);

                        List<TestStep> testSteps = currentTestPlan;
                        // The move is done on a copy and then written back: with steps A, B, C, D,
                        // dragging D (3) onto B (1) removes D to give A, B, C, then inserts it at
                        // 1 to give A, D, B, C.
                        List<TestStep> movedSteps = new ArrayList<>(testSteps);
                        TestStep removedStep = movedSteps.remove(draggedIndex);
                        movedSteps.add(dropIndex, removedStep);

                        currentTestPlan.clear();
                        currentTestPlan.addAll(movedSteps);

                        // Runs after the plan has been refilled, so it sees the final order.
                        currentTestPlan.refreshIndexes();

                        currentTestPlan.refresh();
                        presenter.triggerReselectTestPlan(currentTestPlan);

                        presenter.triggerReselectTestStep(draggedStep);

                        success = true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Reports failure when nothing moved, for example when no plan is selected or the
            // payload was not a number.
            event.setDropCompleted(success);
            event.consume();
        });

    }
}
