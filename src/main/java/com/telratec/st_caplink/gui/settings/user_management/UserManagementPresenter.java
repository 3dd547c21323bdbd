/*
 * Manages application users: it lists them, opens the create and change-password screens, deletes
 * users after confirmation, and toggles per-user roles through eleven checkboxes. Selecting a user
 * in the list runs updateGuiOnUserSelection, which stores that user in the Shiro session for other
 * screens, mirrors its roles into the checkboxes and decides which controls are enabled. Each
 * checkbox handler passes one role and the box's new state to updateRoleForSelectedUser, which
 * persists the change through the DAO factory and mirrors it in the user's in-memory roles.
 * updateGui reloads the whole list from the DAO factory.
 */
package com.telratec.st_caplink.gui.settings.user_management;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.bo.Users;
import com.telratec.st_caplink.daofactories.DAOFactory;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.ViewBundle;
import com.telratec.st_caplink.gui.settings.user_management.change_password.ChangePasswordPresenter;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.apache.shiro.SecurityUtils;
import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManagementPresenter implements Presenter {

    private static final transient Logger log = LoggerFactory.getLogger(UserManagementPresenter.class);

    /**
     * When the user with this name is selected, its role checkboxes and the delete button are
     * disabled.
     */
    private static final String USERNAME_ADMIN = "Admin";

    public static final String SCENE_NAME = "UserManagementView";

    @FXML
    private Button newBtn;
    @FXML
    private Button passwordBtn;
    @FXML
    private Button deleteBtn;
    @FXML
    private Button autologoutBtn;
    @FXML
    private Button backBtn;
    @FXML
    private ListView<Users> userList;

    @FXML
    private CheckBox singleTestCheckbox;

    @FXML
    private CheckBox modifySingleTestCheckbox;

    @FXML
    private CheckBox selectTestplanByIDCheckbox;

    @FXML
    private CheckBox selectTestplanManuallyCheckbox;

    @FXML
    private CheckBox modifyTestplanCheckbox;

    @FXML
    private CheckBox dummyTestCheckbox;

    @FXML
    private CheckBox configWorkstationCheckbox;

    @FXML
    private CheckBox configUserManagementCheckbox;

    @FXML
    private CheckBox configStorageCheckbox;

    @FXML
    private CheckBox configInterfacesCheckbox;

    @FXML
    private CheckBox exitAppCheckbox;

    @FXML
    public void initialize() {

        autologoutBtn.setGraphic(new MDL2IconFont("\uE72B"));
        // Both stay disabled until a user is selected; updateGuiOnUserSelection then enables them
        // as the selection allows.
        passwordBtn.setDisable(true);
        deleteBtn.setDisable(true);

        // The listener is registered before the first selection below, so that selection already
        // fills the checkboxes and the session.
        userList.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> updateGuiOnUserSelection(newValue)
        );

        updateGui();

        // Selecting the first user fills the form right away; on an empty list nothing is selected
        // and the buttons stay disabled.
        userList.getSelectionModel().select(0);

    }// end initialize

    @FXML
    void autologoutBtnClicked(ActionEvent event) {
    }

    @FXML
    void backBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("SettingsView");
    }

    @FXML
    void deleteBtnClicked(ActionEvent event) {

        ResourceBundle translation
                = SceneFactorySingleton.getInstance().getView(UserManagementPresenter.SCENE_NAME).getResourceBundle();
        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();

        // Erzeuge die Actions
        Action actionConfirm = new Action("✓", ae -> {
            // Aktion für OK
            ST_Caplink.getTheDAOFactory().deleteUser(userList.getSelectionModel().getSelectedItem().getUsername());
            // Reload so the deleted user leaves the list, then close the confirmation.
            updateGui();
            sceneFactorySingleton.hideNotification();
        });

        Action actionCancel = new Action("X", ae -> {
            // Aktion für Cancel
            sceneFactorySingleton.hideNotification();
        });

        Action[] actions = new Action[]{
            actionConfirm, actionCancel
        };

        // Nothing is deleted until the ✓ action runs. The user removed is whichever one is
        // selected at that moment, looked up by username.
        sceneFactorySingleton.showConfirmationNotification(
                translation.getString("deleteUserDialog_title") + " - " + translation.getString("deleteUserDialog_confirmation"),
                actions);

    }// end deleteBtnClicked

    @FXML
    void newBtnClicked(ActionEvent event) {
        SceneFactorySingleton.getInstance().showInMainView("CreateUserView");
    }

    @FXML
    void passwordBtnClicked(ActionEvent event) {

        SceneFactorySingleton.getInstance().getView("ChangePasswordView");
        // The selected user goes into the session before the change-password presenter's updateGui
        // runs, so that screen can read it under UserManagement.selectedUser.
        SecurityUtils.getSubject().getSession().setAttribute("UserManagement.selectedUser", userList.getSelectionModel().getSelectedItem());
        ViewBundle sb = null;

        if (null == sb) {
            log.info("Initializing ChangePasswordScene");
            // updateGui runs before the view is shown, so the screen appears already filled.
            ChangePasswordPresenter c = (ChangePasswordPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ChangePasswordView");
            c.updateGui();
            SceneFactorySingleton.getInstance().showInMainView("ChangePasswordView");

        } else {
            ChangePasswordPresenter c = (ChangePasswordPresenter) SceneFactorySingleton.getInstance().getPresenterForView("ChangePasswordView");
            c.updateGui();
            SceneFactorySingleton.getInstance().showInMainView("ChangePasswordView");
        }

    }// end passwordBtnClicked

    @FXML
    void singleTestCheckboxClicked(ActionEvent event) {

        // Each checkbox handler passes the box's state after the click, so checking grants the
        // role and unchecking revokes it.
        updateRoleForSelectedUser(User_roles.Role.SINGLE_TESTER, singleTestCheckbox.isSelected());

    }// end singleTestCheckboxClicked

    @FXML
    void configInterfacesCheckboxClicked(ActionEvent event) {

        updateRoleForSelectedUser(User_roles.Role.INTERFACE_MANAGER, configInterfacesCheckbox.isSelected());

    }// end configInterfacesCheckboxClicked

    @FXML
    void configStorageCheckboxClicked(ActionEvent event) {

        updateRoleForSelectedUser(User_roles.Role.STORAGE_MANAGER, configStorageCheckbox.isSelected());

    }// end configStorageCheckboxClicked

    @FXML
    void configUserManagementCheckboxClicked(ActionEvent event) {

        updateRoleForSelectedUser(User_roles.Role.USER_MANAGER, configUserManagementCheckbox.isSelected());

    }// end configUserManagementCheckboxClicked

    @FXML
    void configWorkstationCheckboxClicked(ActionEvent event) {

        // The constant name WORKSTATION_NANAGER matches the string in the role switch of
        // updateGuiOnUserSelection, which keeps this checkbox in step with stored roles.
        updateRoleForSelectedUser(User_roles.Role.WORKSTATION_NANAGER, configWorkstationCheckbox.isSelected());

    }// end configWorkstationCheckboxClicked

    @FXML
    void dummyTestCheckboxClicked(ActionEvent event) {
        updateRoleForSelectedUser(User_roles.Role.DUMMY_TEST_EXECUTOR, dummyTestCheckbox.isSelected());

    }// end dummyTestCheckboxClicked

    @FXML
    void exitAppCheckboxClicked(ActionEvent event) {

        updateRoleForSelectedUser(User_roles.Role.APP_TERMINATOR, exitAppCheckbox.isSelected());

    }// end exitAppCheckboxClicked

    @FXML
    void modifySingleTestCheckboxClicked(ActionEvent event) {

        updateRoleForSelectedUser(User_roles.Role.SINGLE_TEST_EDITOR, modifySingleTestCheckbox.isSelected());

    }// end modifySingleTestCheckboxClicked

    @FXML
    void modifyTestplanCheckboxClicked(ActionEvent event) {

        updateRoleForSelectedUser(User_roles.Role.TEST_PLAN_EDITOR, modifyTestplanCheckbox.isSelected());

    }// end modifyTestplanCheckboxClicked

    @FXML
    void selectTestplanByIDCheckboxClicked(ActionEvent event) {

        updateRoleForSelectedUser(User_roles.Role.TEST_PLAN_EXECUTOR_BY_ID, selectTestplanByIDCheckbox.isSelected());

    }// end selectTestplanByIDCheckboxClicked

    @FXML
    void selectTestplanManuallyCheckboxClicked(ActionEvent event) {

        updateRoleForSelectedUser(User_roles.Role.TEST_PLAN_EXECUTOR_MANUALLY, selectTestplanManuallyCheckbox.isSelected());

    }// end selectTestplanManuallyCheckboxClicked

    /**
     * Rebuilds the list from the DAO factory; with no factory the list is simply left empty
     * instead of failing.
     */
    public void updateGui() {

        ObservableList<Users> guiList = FXCollections.observableArrayList();
        DAOFactory df = ST_Caplink.getTheDAOFactory();

        if (null != df) {
            guiList.addAll(ST_Caplink.getTheDAOFactory().getUserList());
        }

        userList.getItems().clear();
        // A fresh list replaces the old one, so edits held only in the old user objects are
        // replaced by what getUserList returns.
        userList.setItems(guiList);

    }//end updateGui

    /**
     * Stores the selection in the session, even when it is null, then mirrors the user's roles
     * into the checkboxes. On null it disables the buttons and checkboxes that need a selected
     * user and returns early.
     */
    private void updateGuiOnUserSelection(Users selectedUser) {

        //Speichere den ausgewählten Nutzer vorübergehend in der Session, damit die Nutzerverwaltungsscreens ihn holen können
        SecurityUtils.getSubject().getSession().setAttribute("UserManagement.selectedUser", selectedUser);

        log.info("Selected user: " + selectedUser);

        if (null == selectedUser) {
            passwordBtn.setDisable(true);
            deleteBtn.setDisable(true);
            for (CheckBox roleCheckbox : new CheckBox[] {singleTestCheckbox, modifySingleTestCheckbox, selectTestplanByIDCheckbox,
                    selectTestplanManuallyCheckbox, modifyTestplanCheckbox, dummyTestCheckbox, configWorkstationCheckbox,
                    configUserManagementCheckbox, configStorageCheckbox, configInterfacesCheckbox, exitAppCheckbox}) {
                roleCheckbox.setDisable(true);
            }
            return;
        }

        // Password change stays possible for every selected user, including Admin and the
        // logged-in user.
        passwordBtn.setDisable(false);

        //Disable the interaction with roles checkboxes if built in admin-user or the currently logged in user is selected.
        boolean disableCheckboxesStatus
                = USERNAME_ADMIN.equals(selectedUser.getUsername())
                || selectedUser.getUsername()
                        .contentEquals(((Users) SecurityUtils
                                .getSubject()
                                .getSession()
                                .getAttribute("currentUser")).getUsername());

        // All boxes are cleared first so roles of the previously selected user never carry over;
        // when roles are disabled they all stay cleared.
        singleTestCheckbox.setSelected(false);
        modifySingleTestCheckbox.setSelected(false);
        selectTestplanByIDCheckbox.setSelected(false);
        selectTestplanManuallyCheckbox.setSelected(false);
        modifyTestplanCheckbox.setSelected(false);
        dummyTestCheckbox.setSelected(false);
        configWorkstationCheckbox.setSelected(false);
        configUserManagementCheckbox.setSelected(false);
        configStorageCheckbox.setSelected(false);
        configInterfacesCheckbox.setSelected(false);
        exitAppCheckbox.setSelected(false);

        if (ST_Caplink.areRolesEnabled()) {

            for (User_roles roles : selectedUser.getRoles()) {

                // Matches on the stored role name string, which has to equal the role constant
                // names used by the handlers; unknown names are ignored.
                switch (roles.getRole_name()) {
                    case "SINGLE_TESTER":
                        singleTestCheckbox.setSelected(true);
                        break;
                    case "SINGLE_TEST_EDITOR":
                        modifySingleTestCheckbox.setSelected(true);
                        break;
                    case "TEST_PLAN_EXECUTOR_BY_ID":
                        selectTestplanByIDCheckbox.setSelected(true);
                        break;
                    case "TEST_PLAN_EXECUTOR_MANUALLY":
                        selectTestplanManuallyCheckbox.setSelected(true);
                        break;
                    case "TEST_PLAN_EDITOR":
                        modifyTestplanCheckbox.setSelected(true);
                        break;
                    case "DUMMY_TEST_EXECUTOR":
                        dummyTestCheckbox.setSelected(true);
                        break;
                    case "WORKSTATION_NANAGER":
                        configWorkstationCheckbox.setSelected(true);
                        break;
                    case "USER_MANAGER":
                        configUserManagementCheckbox.setSelected(true);
                        break;
                    case "STORAGE_MANAGER":
                        configStorageCheckbox.setSelected(true);
                        break;
                    case "INTERFACE_MANAGER":
                        configInterfacesCheckbox.setSelected(true);
                        break;
                    case "APP_TERMINATOR":
                        exitAppCheckbox.setSelected(true);
                        break;
                    default:
                        break;
                }// end switch

            }// end for loop over user role(s)

        }// end if areRolesEnabled

        // Example: user A is logged in. Selecting A gives true, so A can neither delete themself
        // nor edit their own roles. Selecting Admin also gives true for anyone. Any other user
        // gives false.
        deleteBtn.setDisable(disableCheckboxesStatus);

        singleTestCheckbox.setDisable(disableCheckboxesStatus);
        modifySingleTestCheckbox.setDisable(disableCheckboxesStatus);
        selectTestplanByIDCheckbox.setDisable(disableCheckboxesStatus);
        selectTestplanManuallyCheckbox.setDisable(disableCheckboxesStatus);
        modifyTestplanCheckbox.setDisable(disableCheckboxesStatus);
        dummyTestCheckbox.setDisable(disableCheckboxesStatus);
        configWorkstationCheckbox.setDisable(disableCheckboxesStatus);
        configUserManagementCheckbox.setDisable(disableCheckboxesStatus);
        configStorageCheckbox.setDisable(disableCheckboxesStatus);
        configInterfacesCheckbox.setDisable(disableCheckboxesStatus);
        exitAppCheckbox.setDisable(disableCheckboxesStatus);

    }// end updateGuiOnUserSelection

    /**
     * Persists first, then mirrors the change in the selected user's in-memory roles, so the
     * checkboxes still match the database when that user is selected again before a reload.
     */
    private void updateRoleForSelectedUser(User_roles.Role aRole, boolean hasRole) {

        log.info("Updating role '" + aRole.toString() + "' to: " + hasRole);

        Users user
                = userList
                        .getSelectionModel()
                        .getSelectedItem();

        User_roles role = ST_Caplink
                .getTheDAOFactory()
                .updateRoleForUser(user, aRole, hasRole);

        // On grant the role object returned by the DAO is added; on revoke every entry with the
        // same role name is removed, duplicates included.
        if (hasRole) {
            user.getRoles().add(role);
        } else {

            // Matches are collected first and removed after the loop, because removing from a
            // standard collection while iterating it throws ConcurrentModificationException.
            ArrayList<User_roles> roleToRemove = new ArrayList<>();

            for (User_roles tempRole : user.getRoles()) {
                if (tempRole.getRole_name().equals(role.getRole_name())) {
                    roleToRemove.add(tempRole);
                }
            }

            user.getRoles().removeAll(roleToRemove);

        }

        // The user is selected again in the list once its roles have been updated.
        userList
                .getSelectionModel()
                .select(user);

    }// end updateRoleForSelectedUser

}// end class
