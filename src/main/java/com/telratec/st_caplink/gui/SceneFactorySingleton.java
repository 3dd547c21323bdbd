/*
 * Keeps one shared registry of every FXMLView subtype found in the gui package, keyed by simple
 * class name, and drives the application window from it. getInstance creates the single instance
 * and fills the registry by classpath scanning, while each ViewBundle builds its view and
 * presenter only on first use. setTheStage must run before showInMainView, which builds the host
 * scene once around MainWindowView and swaps the requested view into it. Every notification method
 * goes through the main window's presenter, so all of them rely on the MainWindowView entry being
 * registered.
 */
package com.telratec.st_caplink.gui;

import com.airhacks.afterburner.views.FXMLView;
import com.telratec.st_caplink.gui.main_window.MainWindowPresenter;
import com.telratec.st_caplink.gui.main_window.MainWindowView;
import com.telratec.st_caplink.utils.ResizeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.MDL2IconFont;
import jfxtras.styles.jmetro.Style;

import org.controlsfx.control.action.Action;
import org.reflections.Reflections;

public class SceneFactorySingleton {
    /**
     * Static, so it is shared and filled once; looking up a name that is not a key returns null,
     * and every caller then dereferences it and throws NullPointerException.
     */
    private static final Map<String, ViewBundle> fxmlViews = new HashMap<>();
    private static SceneFactorySingleton theViewFactory;
   
    // We need to pass the stage
    private Stage theStage;
    
    // This serves as the main scene
    private Scene mainScene;
    
    /**
     * Stays empty until the first showInMainView call records a view name.
     */
    private String nameOfShowingView = "";
    
    public static SceneFactorySingleton getInstance() {
        // Scanning happens only when the instance is first created; later calls reuse both the
        // instance and the filled map.
        if (null == theViewFactory) {
            theViewFactory = new SceneFactorySingleton();
            detectAllViewsAndPresenter();
        }

        return theViewFactory;
    }
    private static void detectAllViewsAndPresenter() {
        Reflections reflections = new Reflections("com.telratec.st_caplink.gui");

        // add all classes that extend FXMLView
        Set<Class<? extends FXMLView>> allViews = reflections.getSubTypesOf(FXMLView.class);

        for (Class<? extends FXMLView> tempView: allViews) {
            // Keys are simple names such as "MainWindowView", so two views with the same simple
            // name in different packages end up sharing one entry.
            fxmlViews.put(tempView.getSimpleName(), new ViewBundle(tempView));
        }       
    }
    
    public Stage getTheStage() {
        return theStage;
    }

    public void setTheStage(Stage aStage) {
        theStage = aStage;
        theStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/img/icon.png")));
        
        theStage.centerOnScreen();
        // initStyle is allowed only before the stage is first shown, so this setter must run
        // before showInMainView calls show.
        if (theStage.getStyle().equals(StageStyle.DECORATED)) {
            // stage has borders: We want no borders!
            theStage.initStyle(StageStyle.UNDECORATED);
        }
    }
   
    /**
     * This method just switches the central view.
     * 
     * @param viewName : View name to show
     */
    public void showInMainView(String viewName) {
        // first show the host (main window)
        // this is done only ONCE, as the main view is the host
        // for all other views.
        MainWindowView mainView = (MainWindowView)fxmlViews.get("MainWindowView").getFXMLView();
        // The host scene is built on the first call only; later calls just replace the content
        // inside it, so the JMetro styling and the full-screen listener are set up once.
        if (mainScene == null) {
            mainScene = new Scene(mainView.getView());
            JMetro jMetro = new JMetro(Style.LIGHT);
            jMetro.setScene(mainScene);
            theStage.setScene(mainScene);
            
            // Resize handling is removed while in full screen and added back on exit; the empty
            // exit hint suppresses the default full-screen message.
            theStage.fullScreenProperty().addListener((InvalidationListener) e -> {
                if (theStage.isFullScreen()) {
                    theStage.setFullScreenExitHint("");
                    ResizeHelper.removeResizeListener(theStage);
                } else {
                    ResizeHelper.addResizeListener(theStage);
                }
            });
        }

        FXMLView view = fxmlViews.get(viewName).getFXMLView();
        // Each view's resource bundle must define a "title" key, or getString throws
        // MissingResourceException; the same title fills both the header label and the window
        // title.
        String title = view.getResourceBundle().getString("title");

        MainWindowPresenter mainWindowPresenter = (MainWindowPresenter)mainView.getPresenter();
        mainWindowPresenter.setContent(view.getView());
        mainWindowPresenter.setLblTitle(title);
        
        theStage.setTitle(title);
        
        // some nice animation here
        view.getView().translateXProperty().set(-mainScene.getWidth());

        // The view starts one scene width to the left and slides to 0 over 250 ms, so with an
        // 800-pixel-wide scene translateX eases from -800 to 0.
        Timeline timeLine = new Timeline();
        KeyValue keyValue = new KeyValue(view.getView().translateXProperty(), 0, Interpolator.EASE_IN);

        KeyFrame keyFrame = new KeyFrame(Duration.millis(250), keyValue);
        timeLine.getKeyFrames().addAll(keyFrame);

        timeLine.play();
        // end of animation
        
        theStage.show();
        
        // Recorded only after the view is shown; if an earlier step throws, the previous name
        // remains.
        setNameOfShowingView(viewName);
    }

    public void showErrorNotification(String text, boolean blocking, Action... actions) {
        MainWindowPresenter mainWindowPresenter = (MainWindowPresenter)getPresenterForView("MainWindowView");
        MDL2IconFont icon = new MDL2IconFont("\uEA39");     // STOP icon
        icon.setId("notificationIconError");

        mainWindowPresenter.showNotification(text, icon, blocking, actions);
    }

    public void showErrorNotification(String text, boolean blocking) {
        // Without explicit actions, a single check-mark action is supplied that hides the
        // notification again; the warning overload below does the same.
        showErrorNotification(text, blocking, new Action("✓", ae -> hideNotification()));
    }

    public void showInfoNotification(String text) {
        MainWindowPresenter mainWindowPresenter = (MainWindowPresenter)getPresenterForView("MainWindowView");
        MDL2IconFont icon = new MDL2IconFont("\uE946");     // information icon
        icon.setId("notificationIconInfo");

        mainWindowPresenter.showNotification(text, icon, false, new Action("✓", ae -> hideNotification()));
    }

    public void showWarningNotification(String text, boolean blocking, Action... actions) {
        MainWindowPresenter mainWindowPresenter = (MainWindowPresenter)getPresenterForView("MainWindowView");
        MDL2IconFont icon = new MDL2IconFont("\uE7BA");     // warning icon
        icon.setId("notificationIconWarning");

        mainWindowPresenter.showNotification(text, icon, blocking, actions);
    }

    public void showWarningNotification(String text, boolean blocking) {
        showWarningNotification(text, blocking, new Action("✓", ae -> hideNotification()));
    }

    public void showConfirmationNotification(String text, Action... actions) {
        MainWindowPresenter mainWindowPresenter = (MainWindowPresenter)getPresenterForView("MainWindowView");
        // Confirmation reuses the info icon id and is always shown blocking, whereas info
        // notifications are always non-blocking.
        MDL2IconFont icon = new MDL2IconFont("\uF142");     // confirmation icon
        icon.setId("notificationIconInfo");

        mainWindowPresenter.showNotification(text, icon, true, actions);
    }

    public void hideNotification() {
        MainWindowPresenter mainWindowPresenter = (MainWindowPresenter)getPresenterForView("MainWindowView");
        mainWindowPresenter.hideNotification();        
    }

    public Presenter getPresenterForView(String viewName) {
        ViewBundle tempViewBundle = fxmlViews.get(viewName);
        // ViewBundle fills its presenter only when it first builds the view, so building it here
        // ensures the return value is non-null for any registered name.
        if (null == tempViewBundle.getPresenter()) {
            // Constructor not called yet: we have to call once before we can 
            // get the presenter!
            fxmlViews.get(viewName).getFXMLView();
        }

        return fxmlViews.get(viewName).getPresenter();
    }
    
    /**
     * Builds the view on first request; it is the same instance that showInMainView places into
     * the main window.
     */
    public FXMLView getView(String viewName) {
        return fxmlViews.get(viewName).getFXMLView();
    }
    
    public String getNameOfShowingView() {
        return nameOfShowingView;
    }

    public void setNameOfShowingView(String nameOfShowingView) {
        this.nameOfShowingView = nameOfShowingView;
    }
}
