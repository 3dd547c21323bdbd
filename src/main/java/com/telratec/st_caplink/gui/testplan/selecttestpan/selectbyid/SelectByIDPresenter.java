/*
 * Presenter of the screen where a test plan is picked by its ID. selectTestplan optionally cuts
 * the input to the character range inputBegin..inputEnd and looks the plan up through
 * TestPlanManager. When the plan is found, it shows a confirm/cancel notification whose actions
 * set two shared flags. A background thread waits on those flags and hands a confirmed plan to
 * startTestPlan on the FX thread. startTestPlan prepares TestPlanExecutionPresenter, shows its
 * view and runs the first step. The range is read from application properties in initialize and
 * rewritten through setBarcodeBounds, and the barcode settings screen is reached through
 * goToSettings.
 */
package com.telratec.st_caplink.gui.testplan.selecttestpan.selectbyid;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.events.EventTestPlanStarted;
import com.telratec.st_caplink.gui.settings.barcode.BarcodePresenter;
import com.telratec.st_caplink.gui.testplan.execution.TestPlanExecutionPresenter;
import com.telratec.st_caplink.gui.testplan.selecttestpan.SelectTestPlanPresenter;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.TestPlanManager;

import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.controlsfx.control.action.Action;

public class SelectByIDPresenter implements Presenter {

    public static final String SCENE_NAME = "SelectByIDView";


    @FXML Button btnBack,
                 btnSettings;

    @FXML TextField txtID;

    /**
     * Character bounds for cutting the entered ID; 0 means the bound is not set, and both start at
     * 0, so by default the whole input is used.
     */
    int inputBegin = 0;
    int inputEnd = 0;

    /**
     * Set by the confirmation actions on the FX thread and read by the waiting thread of
     * selectTestplan; that thread sets both back to false once it has the answer.
     */
    AtomicBoolean readyToStart = new AtomicBoolean(false);
    AtomicBoolean startCanceled = new AtomicBoolean(false);
    /**
     * Counts the selections, so only the newest one waits for the confirmation.
     */
    AtomicInteger selections = new AtomicInteger();

    @FXML
    public void initialize(){

        btnBack.setGraphic(new MDL2IconFont("\uE72B"));

        btnSettings.setGraphic(new MDL2IconFont("\uEC5A"));
        btnSettings.setOnAction(event ->
                goToSettings());

        try {
            // Both bounds are parsed in one try block, so a valid beginning stays set when parsing
            // the ending then fails.
            inputBegin = Integer.parseInt(ST_Caplink.getTheProps().get("SelectByIDInputBeginning").toString());
            inputEnd = Integer.parseInt(ST_Caplink.getTheProps().get("SelectByIDInputEnding").toString());
        }
        catch (Exception ex){
            // missing or invalid bounds keep the defaults
        }
    }

    private void goToSettings(){

        // The barcode screen gets this scene's name and the current bounds before it is shown.
        BarcodePresenter barcodePresenter = (BarcodePresenter) SceneFactorySingleton.getInstance().getPresenterForView("BarcodeView");
        barcodePresenter.setNameOfOriginView(SCENE_NAME);
        barcodePresenter.setBeginInput(inputBegin);
        barcodePresenter.setEndInput(inputEnd);

        SceneFactorySingleton.getInstance().showInMainView("BarcodeView");
    }

    @FXML
    private void selectTestplan(){

        String input = txtID.getText();

        // With both bounds set and begin below end, an input that reaches end is cut to [begin,
        // end): begin 2, end 5 and "AB12345" give "123". Both bounds set with begin at or above
        // end leave the input as it is, as does having neither bound set.
        if(inputBegin != 0 && inputEnd != 0 && inputBegin < inputEnd && input.length() >= inputEnd){
            input = input.substring(inputBegin, inputEnd);
        }
        else if(inputBegin != 0 && inputEnd != 0 && inputBegin < inputEnd && input.length() < inputEnd){
            // The input is shorter than end, so everything from begin on is kept. Begin 2 and
            // "AB12" give "12"; input no longer than begin gives "".
            input = input.substring(Math.min(inputBegin, input.length()));
        }
        else if(inputBegin != 0 && inputEnd == 0){
            // Only begin set: the first inputBegin characters are dropped, all of a shorter input.
            input = input.substring(Math.min(inputBegin, input.length()));
        }
        else if(inputBegin == 0 && inputEnd != 0 && input.length() > inputEnd){
            // Only end set: a longer input keeps its first inputEnd characters, so end 4 and
            // "123456" give "1234"; an input of at most inputEnd characters stays whole.
            input = input.substring(0, inputEnd);
        }

        // The lookup uses the cut input, and the not-found warning below quotes that same cut
        // input.
        TestPlan testPlan = TestPlanManager.getInstance().getTestplanByID(input);

        if( null != testPlan){

            showSecurityConfirmation(testPlan);

            // Waits off the FX thread, so the confirmation buttons can still be handled. The start
            // is handed back to the FX thread through runLater. Only the newest selection's wait
            // takes the answer; an older one ends as soon as a newer selection is made.
            int selection = selections.incrementAndGet();
            new Thread( ()->{
                // wait until the user confirms or cancels the start
                while (!readyToStart.get() && !startCanceled.get() && selection == selections.get()) {

                }
                // An outdated wait returns without touching the flags, leaving them to the newest
                // wait.
                if (selection != selections.get()) {
                    return;
                }
                if(!startCanceled.get()) {
                    Platform.runLater(()->
                    startTestPlan(testPlan));
                }
                // Resetting here lets the next selection start waiting with both flags false. A
                // confirm and a cancel set together count as a cancel, because startCanceled is
                // checked first.
                readyToStart.set(false);
                startCanceled.set(false);
            }).start();
        }
        else {

            ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
            SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
            sceneFactorySingleton.showWarningNotification(translation.getString("testplanWithId")
                    +"\""+input+"\" "
                    +translation.getString("testplanNotFound"), true);
        }

    }

    public void startTestPlan(TestPlan testPlan){

        TestPlanExecutionPresenter testPlanExecutionPresenter = (TestPlanExecutionPresenter)SceneFactorySingleton.getInstance().getPresenterForView("TestPlanExecutionView");
        // The plan is refreshed and its run ID set to 0 before the execution presenter takes it,
        // and the view is shown before the first step runs.
        testPlan.refresh();
        testPlan.setRunID(0);
        testPlanExecutionPresenter.initView(testPlan);
        SceneFactorySingleton.getInstance().showInMainView("TestPlanExecutionView");
        testPlanExecutionPresenter.runNextTestStep();

        // Counted like a run started from the test plan list.
        ST_Caplink.getEventBus().post(new EventTestPlanStarted());
    }

    public void showSecurityConfirmation(TestPlan testPlan){

        ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();
        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
        // Neither action starts the plan itself; each only sets its flag and hides the
        // notification, and the waiting thread in selectTestplan acts on that flag.
        Action actionConfirm = new Action("\u2713", ae -> {
            readyToStart.set(true);
            sceneFactorySingleton.hideNotification();
        });

        Action actionCancel  = new Action("X", ae -> {

            startCanceled.set(true);
            sceneFactorySingleton.hideNotification();
        });

        Action[] actions = {actionConfirm,actionCancel};

        sceneFactorySingleton.showConfirmationNotification("Testplan "
                                                +" \""+testPlan.getTestplanname()+" \""
                                                +translation.getString("toBeExecuted")
                                                +" - "
                                                +translation.getString("pleaseCheck"), actions);
    }

    @FXML
    void backBtnClicked(){

        SceneFactorySingleton.getInstance().showInMainView(SelectTestPlanPresenter.SCENE_NAME);
    }

    public void focusIDTextField(){

        txtID.requestFocus();
    }

    /**
     * Stores the bounds in the fields and saves them under the same property keys that initialize
     * reads, so they come back on the next load. Begin is not checked against end here; that
     * happens only when the input is cut.
     */
    public void setBarcodeBounds(int begin, int end){

        System.out.println("***Saved begin: "+begin+" end: "+end);
        inputBegin = begin;
        ST_Caplink.saveProperty("SelectByIDInputBeginning", String.valueOf(begin));
        inputEnd = end;
        ST_Caplink.saveProperty("SelectByIDInputEnding", String.valueOf(end));

    }
}
