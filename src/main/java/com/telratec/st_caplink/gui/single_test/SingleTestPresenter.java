/*
 * Controls the single-test screen: a TabPane with one tab per active device plugin, plus a "Logic
 * Steps" tab at the front when the step being created belongs to a test plan. The presenter holds
 * that flag and the TestPlan, which step buttons and the device config presenter read through
 * SceneFactorySingleton. setStepPartOfTestPlan switches the flag and adds or removes the logic tab
 * to match. The title of the selected tab is saved as a property and restored whenever the device
 * tabs are rebuilt.
 */
package com.telratec.st_caplink.gui.single_test;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.testplan.TestPlan;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import jfxtras.styles.jmetro.MDL2IconFont;

public class SingleTestPresenter implements Presenter {

    public static final String SCENE_NAME = "SingleTestView";

    /**
     * Stays false until setStepPartOfTestPlan is called, so steps are handled as standalone and no
     * logic tab is shown.
     */
    private boolean stepPartOfTestPlan = false;
    private TestPlan testPlan;

    @FXML
    TabPane tabPane;
    @FXML
    private Button btnMainMenu;

    /**
     * Each device view created is appended here; createTabsForDevices adds to the list without
     * clearing it.
     */
    List<ProvidedDeviceStepsView> providedDeviceStepsViews = new ArrayList<>();

    @FXML
    public void initialize() {
        // The tabs are built before the listener is attached, so restoring the saved selection
        // during initialize does not write the property back.
        createTabsForDevices();
        btnMainMenu.setGraphic(new MDL2IconFont("\uE72B"));
        tabPane.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
                    // With one tab or none, nothing is saved; after tabPane.getTabs().clear() the
                    // size is 0, so a null newValue is not read.
                    if (tabPane.getTabs().size() > 1) {
                        ST_Caplink.saveProperty("testplan.lastSelectedTab", newValue.getText());
                    }
                }
        );
    }

    public void createTabsForDevices() {
        // Clearing also removes the Logic Steps tab if it was present.
        tabPane.getTabs().clear();

        ProvidedDeviceStepsView providedDeviceStepsView;
        ProvidedDeviceStepsPresenter providedDeviceStepsPresenter;
        for (String pluginName : DevicePluginManagerSingleton.getInstance().getActiveDevicePluginNames()) {
            providedDeviceStepsView = new ProvidedDeviceStepsView();
            providedDeviceStepsPresenter = (ProvidedDeviceStepsPresenter) providedDeviceStepsView.getPresenter();
            providedDeviceStepsViews.add(providedDeviceStepsView);
            providedDeviceStepsPresenter.setTabNameAndInit(pluginName);
            tabPane.getTabs().add(providedDeviceStepsPresenter.getTab());
        }

        // A failure here, such as a tab with null text, is printed, and the selection is left as
        // it was.
        try {
            for(Tab tab: tabPane.getTabs()) {
                // A tab whose title equals the stored value is selected; if several match, the
                // last one wins, and if none match the selection stays as it is.
                if(tab.getText().equals(ST_Caplink.getTheProps().get("testplan.lastSelectedTab"))) {
                    tabPane.getSelectionModel().select(tab);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the logic tab at most once, because it returns early if a tab titled "Logic Steps"
     * already exists. This relies on the non-device view's tab carrying exactly that title.
     */
    public void addTabForNonDeviceStepsAndInit() {
        for (Tab tab : tabPane.getTabs()) {
            if (tab.getText().equals("Logic Steps")) {
                return;
            }
        }
        ProvidedNonDeviceStepsView providedNonDeviceStepsView = new ProvidedNonDeviceStepsView();
        ProvidedNonDeviceStepsPresenter providedNonDeviceStepsPresenter = (ProvidedNonDeviceStepsPresenter) providedNonDeviceStepsView.getPresenter();
        // Index 0 puts the logic tab before all the device tabs.
        tabPane.getTabs().add(0, providedNonDeviceStepsPresenter.getTab());
        providedNonDeviceStepsPresenter.init();
    }

    public void removeTabForNonDeviceSteps() {
        int size = tabPane.getTabs().size();
        // size is lowered after each removal so that get(i) stays inside the shorter list; for
        // example, with three tabs and the logic tab at index 0, it is removed, size becomes 2,
        // and i = 1 then checks the tab that was at index 2.
        for(int i = 0; i < size; i++) {
            if (tabPane.getTabs().get(i).getText().equals("Logic Steps")) {
                size--;
                tabPane.getTabs().remove(tabPane.getTabs().get(i));
            }
        }
    }

    @FXML
    void exit(ActionEvent event) {
        ST_Caplink.exit();
    }

    @FXML
    void mainMenuBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
    }

    /**
     * @return true if the current SingleTest Step will be executed as part of a Test Plan.
     */
    public boolean isStepPartOfTestPlan() {
        return stepPartOfTestPlan;
    }

    /**
     * @param stepPartOfTestPlan whether the current step belongs to a Test Plan.
     * @param testPlan           The TestPlan to add the current step to after it was created.
     */
    public void setStepPartOfTestPlan(boolean stepPartOfTestPlan, TestPlan testPlan) {
        this.stepPartOfTestPlan = stepPartOfTestPlan;
        // When the flag is false the stored plan is left untouched; only the logic tab is removed.
        if (stepPartOfTestPlan) {
            setTestPlan(testPlan);
            addTabForNonDeviceStepsAndInit();
        } else {
            removeTabForNonDeviceSteps();
        }
    }

    public TestPlan getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(TestPlan testPlan) {
        this.testPlan = testPlan;
    }
}
