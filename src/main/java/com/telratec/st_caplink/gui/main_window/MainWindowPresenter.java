/*
 * Runs the main window shell: a menu bar with menu, user, clock and window-control icons, a
 * NotificationPane that wraps whichever view setContent installs, and a test counter kept in
 * stored properties. initialize registers the presenter on the shared EventBus, builds the bar and
 * moves mainBox into a ScalableContentPane. setContent must run once the scene has a window,
 * because the window buttons use the stage it captures. The @Subscribe handlers lock or restore
 * controls while a test plan runs, and they raise the daily and total counters for started, passed
 * and failed tests, saving each value through saveProperty and updating labels through
 * Platform.runLater.
 */
package com.telratec.st_caplink.gui.main_window;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.gui.Presenter;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.gui.events.EventTestPlanEnded;
import com.telratec.st_caplink.gui.events.EventTestPlanRunning;
import com.telratec.st_caplink.gui.events.EventTestPlanStarted;
import com.telratec.st_caplink.gui.events.EventUserLoggedOut;
import com.telratec.st_caplink.gui.login.LoginPresenter;

import eu.mihosoft.scaledfx.ScalableContentPane;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jfxtras.styles.jmetro.MDL2IconFont;

import org.apache.shiro.SecurityUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.action.Action;

public class MainWindowPresenter implements Presenter {

  /**
   * Key used in the translation field initializer to fetch this view's resource bundle from
   * SceneFactorySingleton.
   */
  public static final String SCENE_NAME = "MainWindowView";

  @FXML
  NotificationPane content;

  @FXML
  Pane root;

  @FXML
  VBox mainBox;
  /**
   * initMenuBarAndIcons inserts icons at fixed indexes 0, 8 and 9, so add(8, ...) throws
   * IndexOutOfBoundsException unless the bar holds at least eight children once the menu icon is
   * in.
   */
  @FXML
  HBox menuBar;
  @FXML
  HBox userBox;
  @FXML
  HBox testCountBox;
  @FXML
  HBox windowControls;

  @FXML
  Label userName;
  @FXML
  Label lblTitle;
  /**
   * Shows today's started-test count; it is set in initialize and on each EventTestPlanStarted.
   */
  @FXML
  Label lblTestNo;

  // Window controls
  private Stage stage;
  private MDL2IconFont maxminIcon;
  private MDL2IconFont menuIconBtn;
  private MDL2IconFont closeIcon;
  private MDL2IconFont minimizeIcon;
  /**
   * Scene coordinates of the last press on root; while dragging they are subtracted from the
   * screen coordinates so the grab point stays under the cursor.
   */
  private double xOffset;
  private double yOffset;
  EventBus eventBus = ST_Caplink.getEventBus();

  // Controls on PopOver
  private Label popUpNrOfTestNo = new Label();
  /**
   * Each time the pop-over is built these labels are replaced by new instances, and the event
   * handlers write to the current ones, so an open pop-over shows new counts as they arrive.
   */
  private Label popUpNrOfPassed = new Label();
  private Label popUpNrOfFailed = new Label();
  private Label popUpTotalNrOfFailed = new Label();
  private Label popUpTotalNrOfPassed = new Label();
  private Label popUpTotalNrOfTestNo = new Label();

  /**
   * Evaluated when the presenter is constructed, so the view for SCENE_NAME must already be
   * available from SceneFactorySingleton; supplies the max_test_no_reached text.
   */
  ResourceBundle translation = SceneFactorySingleton.getInstance().getView(SCENE_NAME).getResourceBundle();

  /*
   * Constructor. Do not initialize GUI Elements here, call only data stuff
   * like init data structures etc.
   */
  public MainWindowPresenter() {
  }

  @FXML
  public void initialize() {

    eventBus.register(this);
    initMenuBarAndIcons();

    if (ST_Caplink.getTheProps().get("fullScreen") != null) {
      if (ST_Caplink.getTheProps().get("fullScreen").equals("false")) {
        initDragableWindow(true);
      }
    }

    // mainBox moves out of root into the scaling pane, which is anchored to all four edges so the
    // content scales with the window.
    ScalableContentPane scalableContentPane = new ScalableContentPane(mainBox);
    root.getChildren().clear();
    root.getChildren().add(scalableContentPane);
    AnchorPane.setRightAnchor(scalableContentPane, 0.0);
    AnchorPane.setLeftAnchor(scalableContentPane, 0.0);
    AnchorPane.setTopAnchor(scalableContentPane, 0.0);
    AnchorPane.setBottomAnchor(scalableContentPane, 0.0);
  }

  /**
   * set eventHandler for dragging the window
   * 
   * @param isDragable
   *          set draggable only if it isn't in fullScreen
   */
  private void initDragableWindow(boolean isDragable) {
    root.setOnMousePressed((MouseEvent event) -> {

      this.xOffset = event.getSceneX();
      this.yOffset = event.getSceneY();
    });

    // Setting the handler rather than adding one keeps a single drag handler however often full
    // screen is toggled; the else branch swallows drags so a full-screen window does not move.
    if (isDragable) {
      menuBar.setOnMouseDragged((MouseEvent event) -> {
        // The stage is looked up on each drag instead of read from the stage field, which only
        // setContent sets.
        Stage stage = (Stage) root.getScene().getWindow();
        stage.setX(event.getScreenX() - this.xOffset);
        stage.setY(event.getScreenY() - this.yOffset);
      });
    } else {
      menuBar.setOnMouseDragged((MouseEvent event) -> {
        event.consume();
      });
    }
  }

  /**
   * Restores today's test count, then builds the icons and configures the notification pane. On a
   * new day the passed and failed counts for today are reset along with the test count, while the
   * total counters are left as they are.
   */
  private void initMenuBarAndIcons() {

    // Only the weekday name is compared, e.g. "MONDAY"; a different stored name resets today's
    // counts to 0 and stores the new day.
    String currentDate = LocalDate.now().getDayOfWeek().toString();
    String lastDate = "";
    try {
      // A missing key leaves lastDate null, which never equals currentDate, so the counts are
      // reset.
      lastDate = (String) ST_Caplink.getTheProps().get("lastDateDay");
    } catch (Exception e) {
      e.printStackTrace();
    }

    int currentTestNo = 0;
    if (currentDate.equals(lastDate)) {
      try {
        // A missing or non-numeric todaysTestNo makes parseInt throw, and the label then shows 0
        // without the stored value being changed.
        currentTestNo = Integer.parseInt((String) ST_Caplink.getTheProps().get("todaysTestNo"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      ST_Caplink.saveProperty("lastDateDay", currentDate);
      ST_Caplink.saveProperty("todaysTestNo", String.valueOf(currentTestNo));
      ST_Caplink.saveProperty("todaysPassedTestNo", "0");
      ST_Caplink.saveProperty("todaysFailedTestNo", "0");
    }

    lblTestNo.setText(String.valueOf(currentTestNo));
    testCountBox.setOnMouseClicked(action -> createPopOverForTestNo());

    // MainMenuButton
    menuIconBtn = new MDL2IconFont("\uE80F");
    // Stays disabled until updateUserNameAndControls finds a logged-in user; the click handler
    // checks the flag again before navigating.
    menuIconBtn.setDisable(true);
    menuIconBtn.setOnMouseClicked((MouseEvent e) -> {
      if (!menuIconBtn.isDisable()) {
        SceneFactorySingleton.getInstance().showInMainView("MainMenuView");
      }
    });
    menuBar.getChildren().add(0, menuIconBtn);
    menuIconBtn.getStylesheets().add("/style/app_.css");
    menuIconBtn.getStyleClass().add("menuIconBig");

    // User
    MDL2IconFont userIcon = new MDL2IconFont("\uE77B");
    // Like the menu button, stays disabled until a login is seen.
    userBox.setDisable(true);
    userBox.getChildren().add(0, userIcon);
    HBox.setHgrow(userBox, Priority.ALWAYS);
    userBox.getStylesheets().add("/style/app_.css");
    userBox.getStyleClass().add("menuIconBig");

    // Watch
    MDL2IconFont clockIcon = new MDL2IconFont("\uED5A");
    clockIcon.setSize(34);
    // After the menu icon is inserted at 0, indexes 8 and 9 place the clock icon and the
    // DigitalClock next to each other.
    menuBar.getChildren().add(8, clockIcon);
    menuBar.getChildren().add(9, new DigitalClock());

    // Minimize
    this.minimizeIcon = new MDL2IconFont("\uE921");
    this.minimizeIcon.setOnMouseClicked((MouseEvent e) -> {
      stage.setIconified(!stage.isIconified());
    });
    this.windowControls.getChildren().add(this.minimizeIcon);
    this.minimizeIcon.getStylesheets().add("/style/app_.css");
    this.minimizeIcon.getStyleClass().add("menuIcon");

    // Maximize or Minimize
    this.maxminIcon = new MDL2IconFont("\uE922");
    this.maxminIcon.setOnMouseClicked((MouseEvent e) -> {
      // Entering full screen also blocks dragging and keeps the window on top, and leaving it
      // allows dragging again. The choice is saved to fullScreen, which initialize reads on the
      // next start.
      if (!stage.isFullScreen()) {
        stage.setFullScreen(true);
        initDragableWindow(false);
        stage.setAlwaysOnTop(true);
        maxminIcon.setText("\uE923");
        ST_Caplink.saveProperty("fullScreen", "true");
      } else {
        initDragableWindow(true);
        stage.setFullScreen(false);
        maxminIcon.setText("\uE922");
        ST_Caplink.saveProperty("fullScreen", "false");
      }
    });
    this.windowControls.getChildren().add(this.maxminIcon);
    this.maxminIcon.getStylesheets().add("/style/app_.css");
    this.maxminIcon.getStyleClass().add("menuIcon");

    // Close
    this.closeIcon = new MDL2IconFont("\uE8BB");
    this.closeIcon.getStyleClass().add("menuIcon");
    this.closeIcon.setOnMouseClicked((MouseEvent e) -> {
      // Firing a close request instead of closing directly lets any WINDOW_CLOSE_REQUEST handler
      // on the stage run and consume it.
      stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    });
    this.windowControls.getChildren().add(this.closeIcon);
    this.closeIcon.getStylesheets().add("/style/app_.css");
    this.closeIcon.getStyleClass().add("menuIcon");

    // notification
    this.content.setShowFromTop(false);
    this.content.setCloseButtonVisible(false);

    // Each time the notification hides, the pane's id becomes blueBackground, which CSS id rules
    // can match.
    this.content.setOnHidden(e -> {
      this.content.setId("blueBackground");
    });
  }

  /**
   * Builds a new pop-over on every click from the six stored counters, in a two-column grid: the
   * Today and Total headings span both columns in rows 0 and 5, with a separator in row 4.
   */
  private void createPopOverForTestNo() {
    PopOver popOver = new PopOver();
    popOver.setAnimated(false);
    popOver.setTitle("");

    GridPane popOverContent = new GridPane();
    popOverContent.getStylesheets().add("/style/app_.css");
    popOverContent.setPadding(new Insets(15.0));
    popOverContent.setAlignment(Pos.CENTER_LEFT);
    popOverContent.setHgap(10);
    popOverContent.setVgap(5);

    // A counter that was never stored reads as 0. All six reads share one try block, so a value
    // that does not parse leaves it and every later counter at 0.
    int todaysTestNo = 0;
    int todaysPassed = 0;
    int todaysFailed = 0;
    int totalTestNo = 0;
    int totalPassed = 0;
    int totalFailed = 0;
    try {
      todaysTestNo = Integer.parseInt(ST_Caplink.getTheProps().getProperty("todaysTestNo", "0"));
      todaysPassed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("todaysPassedTestNo", "0"));
      todaysFailed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("todaysFailedTestNo", "0"));
      totalTestNo = Integer.parseInt(ST_Caplink.getTheProps().getProperty("totalTestNo", "0"));
      totalPassed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("totalPassedTestNo", "0"));
      totalFailed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("totalFailedTestNo", "0"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Today's informations
    Label todayNrOfTestCap = new Label("Today");
    todayNrOfTestCap.getStyleClass().add("fontSizeBlackBold");
    todayNrOfTestCap.setAlignment(Pos.CENTER);
    popOverContent.add(todayNrOfTestCap, 0, 0, 2, 1);
    Label nrOfTest = new Label("Test No:");
    nrOfTest.getStyleClass().add("fontSizeBlack");
    popUpNrOfTestNo = new Label(String.valueOf(todaysTestNo));
    popUpNrOfTestNo.getStyleClass().add("fontSizeBlack");
    popOverContent.add(nrOfTest, 0, 1);
    popOverContent.add(popUpNrOfTestNo, 1, 1);
    Label nrOfTestPassed = new Label("Passed:");
    nrOfTestPassed.getStyleClass().add("fontSizeBlack");
    popUpNrOfPassed = new Label(String.valueOf(todaysPassed));
    popUpNrOfPassed.getStyleClass().add("fontSizeBlack");
    popOverContent.add(nrOfTestPassed, 0, 2);
    popOverContent.add(popUpNrOfPassed, 1, 2);
    Label nrOfTestFailed = new Label("Failed:");
    nrOfTestFailed.getStyleClass().add("fontSizeBlack");
    popUpNrOfFailed = new Label(String.valueOf(todaysFailed));
    popUpNrOfFailed.getStyleClass().add("fontSizeBlack");
    popOverContent.add(nrOfTestFailed, 0, 3);
    popOverContent.add(popUpNrOfFailed, 1, 3);

    Separator separator = new Separator();
    separator.setPadding(new Insets(5));
    popOverContent.add(separator, 0, 4, 2, 1);

    // Total informations
    Label totalNrOfTestCap = new Label("Total");
    totalNrOfTestCap.getStyleClass().add("fontSizeBlackBold");
    totalNrOfTestCap.setAlignment(Pos.CENTER);
    popOverContent.add(totalNrOfTestCap, 0, 5, 2, 1);
    Label totalNrOfTest = new Label("Test No.:");
    totalNrOfTest.getStyleClass().add("fontSizeBlack");
    popUpTotalNrOfTestNo = new Label(String.valueOf(totalTestNo));
    popUpTotalNrOfTestNo.getStyleClass().add("fontSizeBlack");
    popOverContent.add(totalNrOfTest, 0, 6);
    popOverContent.add(popUpTotalNrOfTestNo, 1, 6);
    Label totalNrOfTestPassed = new Label("Passed:");
    totalNrOfTestPassed.getStyleClass().add("fontSizeBlack");
    popUpTotalNrOfPassed = new Label(String.valueOf(totalPassed));
    popUpTotalNrOfPassed.getStyleClass().add("fontSizeBlack");
    popOverContent.add(totalNrOfTestPassed, 0, 7);
    popOverContent.add(popUpTotalNrOfPassed, 1, 7);
    Label totalNrOfTestFailed = new Label("Failed:");
    totalNrOfTestFailed.getStyleClass().add("fontSizeBlack");
    popUpTotalNrOfFailed = new Label(String.valueOf(totalFailed));
    popUpTotalNrOfFailed.getStyleClass().add("fontSizeBlack");
    popOverContent.add(totalNrOfTestFailed, 0, 8);
    popOverContent.add(popUpTotalNrOfFailed, 1, 8);

    popOver.setContentNode(popOverContent);
    // Shown attached to the test-count box with zero offset.
    popOver.show(testCountBox, 0);
  }

  /**
   * Installs a view and enables it, so content left disabled by a blocking notification is usable
   * again. It then refreshes the controls that depend on the login and captures the stage used by
   * the window buttons, which needs root to be in a scene that has a window.
   */
  public void setContent(Node view) {
    view.setDisable(false);
    this.content.setContent(view);
    this.content.getContent().setDisable(false);
    updateUserNameAndControls();

    // main controls
    this.stage = (Stage) root.getScene().getWindow();

    // keep the maximize icon in sync with the fullscreen state
    this.stage.fullScreenProperty().addListener(e -> {

      // A listener is added on each setContent call, and all of them set the same text, so the
      // icon ends up in the same state.
      if (this.stage.isFullScreen()) {
        this.maxminIcon.setText("\uE923");
      } else {
        this.maxminIcon.setText("\uE922");
      }

    });

  }

  /**
   * Clears the previous actions so that only the given ones appear. With blocking true, the
   * wrapped content is disabled while the bar shows and enabled again as it hides.
   */
  public void showNotification(String title, Node graphic, boolean blocking, Action... actions) {
    Tooltip wrapText = new Tooltip(title);
    this.content.getActions().clear();
    if (blocking) {
      this.content.setOnShowing(e -> {
        this.content.getContent().setDisable(true);
      });

      this.content.setOnHiding(e -> {
        this.content.getContent().setDisable(false);
      });
    } else {
      // A blocking notification's handlers would otherwise disable the content for this one too.
      this.content.setOnShowing(null);
    }

    this.content.show(title, graphic, actions);
  }

  /**
   * Enables the content here as well, so it is usable as soon as this call returns.
   */
  public void hideNotification() {
    this.content.hide();
    if (this.content.getContent().isDisable()) {
      this.content.getContent().setDisable(false);
    }
  }

  public void setLblTitle(String title) {
    this.lblTitle.setText(title);

  }

  /**
   * Does nothing when roles are disabled or the session has no currentUser attribute, so the
   * controls keep their earlier state. Close and minimize are enabled only for a subject with the
   * APP_TERMINATOR role.
   */
  public void updateUserNameAndControls() {

    if (ST_Caplink.areRolesEnabled() && SecurityUtils.getSubject().getSession().getAttribute("currentUser") != null) {
      this.userName.setText(ST_Caplink.getCurrentUser());
      this.menuIconBtn.setDisable(false);
      this.userBox.setDisable(false);
      this.closeIcon.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.APP_TERMINATOR.toString()));
      this.minimizeIcon.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.APP_TERMINATOR.toString()));
    }
  }

  /**
   * The Shiro logout runs before EventUserLoggedOut is posted, so the subject is already logged
   * out when it is posted. The login view's GUI is refreshed before that view is shown.
   */
  @FXML
  public void logout() {
    SecurityUtils.getSubject().logout();
    this.menuIconBtn.setDisable(true);
    this.userBox.setDisable(true);
    eventBus.post(new EventUserLoggedOut());
    LoginPresenter loginPresenter = (LoginPresenter) SceneFactorySingleton.getInstance()
        .getPresenterForView("LoginView");
    loginPresenter.updateGui();
    SceneFactorySingleton.getInstance().showInMainView("LoginView");
  }

  /**
   * While a plan runs, the user name, close, menu and user box are disabled; the minimize icon is
   * not changed.
   */
  @Subscribe
  public void setTestRunning(EventTestPlanRunning event) {
    if (event.isRunning()) {
      this.userName.setDisable(true);
      this.closeIcon.setDisable(true);
      this.menuIconBtn.setDisable(true);
      this.userBox.setDisable(true);
    } else {
      // Close follows the role, and menu and user box a login, as updateUserNameAndControls sets them.
      boolean loggedIn = SecurityUtils.getSubject().getSession().getAttribute("currentUser") != null;
      this.userName.setDisable(false);
      this.closeIcon.setDisable(!SecurityUtils.getSubject().hasRole(User_roles.Role.APP_TERMINATOR.toString()));
      this.menuIconBtn.setDisable(!loggedIn);
      this.userBox.setDisable(!loggedIn);
    }
  }

  /**
   * Raises today's and the total started-test counts by one and saves both. If todaysTestNo fails
   * to parse, the block is left before totalTestNo is read, so both start from 0 and are stored as
   * 1.
   */
  @Subscribe
  public void incrementTestNo(EventTestPlanStarted eventTestPlanStarted) {

    System.out.println("EventTestPlanStarted");

    int currentTestNo = 0;
    int totalTestNo = 0;

    try {
      currentTestNo = Integer.parseInt((String) ST_Caplink.getTheProps().get("todaysTestNo"));
      totalTestNo = Integer.parseInt((String) ST_Caplink.getTheProps().get("totalTestNo"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    currentTestNo++;
    // The lambda needs effectively final copies; the label updates are queued on the FX thread.
    int finalCurrentTestNo = currentTestNo;
    totalTestNo++;
    int finalTotalTestNo = totalTestNo;

    Platform.runLater(() -> {
      this.lblTestNo.setText(String.valueOf(finalCurrentTestNo));
      this.popUpNrOfTestNo.setText(String.valueOf(finalCurrentTestNo));
      this.popUpTotalNrOfTestNo.setText(String.valueOf(finalTotalTestNo));
    });

    try {
      ST_Caplink.saveProperty("todaysTestNo", String.valueOf(currentTestNo));
      ST_Caplink.saveProperty("totalTestNo", String.valueOf(totalTestNo));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // non-activated instances are limited in the number of tests per day
    if (finalCurrentTestNo > 9 && !ST_Caplink.getIsActivatedInstance()) {

      // Example: the tenth start of a day makes finalCurrentTestNo 10, which is above 9, so on an
      // instance that is not activated the plan is canceled and a notification offers "X" to
      // return to TestPlanView and a second action that opens a web page in the default browser.
      Platform.runLater(() -> {
        eventBus.post(new EventTestPlanCanceled());

        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
        Action actionCancel = new Action("X", ae -> {
          sceneFactorySingleton.hideNotification();
          sceneFactorySingleton.showInMainView("TestPlanView");
        });

        Action actionConfirm = new Action("\u2713", ae -> {
          try {
            Desktop.getDesktop()
                .browse(new URI("https://shop.example/en/operating-software.html"));
          } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
          }
        });

        Action[] actions = { actionCancel, actionConfirm };
        sceneFactorySingleton.showConfirmationNotification(translation.getString("max_test_no_reached"), actions);
      });

    }
  }

  /**
   * Raises only the today and total pair for the event's outcome; the other pair is read but
   * neither saved nor shown.
   */
  @Subscribe
  public void incrementPassedOrFailed(EventTestPlanEnded event) {

    System.out.println("EventTestPlanEnded");

    int todaysPassed = 0;
    int todaysFailed = 0;
    int totalPassed = 0;
    int totalFailed = 0;
    try {
      // A counter that was never stored reads as 0, so it does not stop the others being read.
      todaysPassed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("todaysPassedTestNo", "0"));
      todaysFailed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("todaysFailedTestNo", "0"));
      totalPassed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("totalPassedTestNo", "0"));
      totalFailed = Integer.parseInt(ST_Caplink.getTheProps().getProperty("totalFailedTestNo", "0"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (event.isPassed()) {
      todaysPassed++;
      int finalTodaysPassed = todaysPassed;
      totalPassed++;
      int finalTotalPassed = totalPassed;

      Platform.runLater(() -> {
        this.popUpNrOfPassed.setText(String.valueOf(finalTodaysPassed));
        this.popUpTotalNrOfPassed.setText(String.valueOf(finalTotalPassed));
      });
      try {
        ST_Caplink.saveProperty("todaysPassedTestNo", String.valueOf(todaysPassed));
        ST_Caplink.saveProperty("totalPassedTestNo", String.valueOf(totalPassed));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      todaysFailed++;
      int finalTodaysFailed = todaysFailed;
      totalFailed++;
      int finalTotalFailed = totalFailed;

      Platform.runLater(() -> {
        this.popUpNrOfFailed.setText(String.valueOf(finalTodaysFailed));
        this.popUpTotalNrOfFailed.setText(String.valueOf(finalTotalFailed));
      });
      try {
        ST_Caplink.saveProperty("todaysFailedTestNo", String.valueOf(todaysFailed));
        ST_Caplink.saveProperty("totalFailedTestNo", String.valueOf(totalFailed));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}
