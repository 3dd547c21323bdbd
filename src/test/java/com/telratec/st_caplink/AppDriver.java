/*
 * Test helpers that start the program once in an emptied working directory and then operate it as
 * a user would, but through the presenters' private controls rather than through mouse events.
 * Each action is queued on the JavaFX thread with fx, and the test thread blocks until it is done.
 * settle and showing wait for queued follow-up work, so the view name they report reflects the
 * last action. Presenters come from SceneFactorySingleton by view name, and their controls are
 * read by reflection with field. Notifications live in the main window's NotificationPane and are
 * read and answered through it.
 */
package com.telratec.st_caplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.main_window.MainWindowPresenter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.action.Action;

/**
 * Starts the program as on a new machine (its working directory, preferences and database
 * under target/work, wiped first) and drives its screens through their presenters' controls on
 * the JavaFX thread.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the JavaFX toolkit and the program; returns the first screen shown. */
    public static String start() throws Exception {
        // The name check guards cleanDirectory, which deletes everything in the current directory.
        File work = new File(".").getCanonicalFile();
        if (!work.getName().equals("work")) {
            throw new IllegalStateException("tests must run in target/work, not " + work);
        }
        FileUtils.cleanDirectory(work);
        CompletableFuture<Void> started = new CompletableFuture<>();
        // Platform.startup may be called only once per JVM, and a second call throws.
        Platform.startup(() -> started.complete(null));
        started.get(30, TimeUnit.SECONDS);
        // Keeps the toolkit alive when the last window closes, so later steps can still queue
        // work.
        Platform.setImplicitExit(false);
        // The program's start creates and shows windows, which must happen on the JavaFX thread.
        fx(() -> {
            new ST_Caplink().start(new Stage());
            return null;
        });
        return showing();
    }

    /** First start, trial, embedded database by the form, the stand-in device, admin password. */
    public static void startToMainMenu() throws Exception {
        startToMainMenu("org.apache.derby.iapi.jdbc.AutoloadedDriver", null, null);
    }

    /** The same with a driver of the form's list; URL and dialect as the form proposes when null. */
    public static void startToMainMenu(String driverClass, String url, String dialect) throws Exception {
        assertEquals("ActivationView", start());
        assertFalse(((javafx.scene.Node) field(presenter("ActivationView"), "btnBack")).isVisible());
        fire("ActivationView", "btnStartTrial");
        assertEquals("ProvideDbParametersView", showing());
        fx(() -> {
            javafx.scene.control.ChoiceBox<String> driver = field(presenter("ProvideDbParametersView"), "driverChoiceBox");
            driver.setValue(driverClass);
            driver.fireEvent(new ActionEvent());
            return null;
        });
        if (url != null) {
            type("ProvideDbParametersView", "urlTextField", url);
            type("ProvideDbParametersView", "dialectTextField", dialect);
        }
        type("ProvideDbParametersView", "usernameTextField", "steol");
        type("ProvideDbParametersView", "passwordField", "steol");
        fire("ProvideDbParametersView", "connectBtn");
        assertEquals("SelectDevicesSetupView", showing());
        fx(() -> {
            javafx.scene.layout.VBox devices = field(presenter("SelectDevicesSetupView"), "vBoxDevices");
            ((javafx.scene.control.CheckBox) devices.getChildren().get(0)).setSelected(true);
            return null;
        });
        fire("SelectDevicesSetupView", "confirmBtn");
        assertEquals("SetAdminPasswordView", showing());
        type("SetAdminPasswordView", "passwordField", "admin123");
        type("SetAdminPasswordView", "confirmedPasswordField", "admin123");
        fire("SetAdminPasswordView", "submitBtn");
        assertEquals("MainMenuView", showing());
    }

    /**
     * Runs the action on the JavaFX thread and waits up to 60 seconds for its result. A checked
     * exception from the action is rethrown as it is, while an Error such as a failed assert comes
     * back wrapped in a RuntimeException. When called on the JavaFX thread itself, the queued
     * action cannot run before this method returns, so get times out.
     */
    public static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }

    /** Lets the JavaFX thread run what was queued on it. */
    public static void settle() throws Exception {
        // Two round trips: the first lets everything queued before it run, and the second lets
        // work that this queued in turn run too.
        fx(() -> null);
        fx(() -> null);
    }

    /**
     * Evaluates the condition on the JavaFX thread every 100 ms for up to 30 seconds, then fails
     * the test.
     */
    public static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    @SuppressWarnings("unchecked")
    public static <T> T presenter(String view) {
        return (T) SceneFactorySingleton.getInstance().getPresenterForView(view);
    }

    public static String showing() throws Exception {
        // Settles first, so a screen change queued by the last action has already happened.
        settle();
        return SceneFactorySingleton.getInstance().getNameOfShowingView();
    }

    public static void show(String view) throws Exception {
        fx(() -> {
            SceneFactorySingleton.getInstance().showInMainView(view);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // getDeclaredField sees only a class's own fields, so the loop walks up to the
        // superclasses. The first class declaring the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + owner.getClass());
    }

    /** Calls a presenter's method the program reaches by other means (a menu's handler). */
    public static Object call(Object owner, String name) throws Exception {
        return fx(() -> {
            // Searches only the class's own methods and takes the first one with the name. One
            // without parameters is called bare; any other gets a single ActionEvent, so other
            // signatures fail at invoke.
            for (Method m : owner.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.getParameterCount() == 0 ? m.invoke(owner) : m.invoke(owner, new ActionEvent());
                }
            }
            throw new IllegalArgumentException("no method " + name);
        });
    }

    /** Fires a button of a view, as a click does. */
    public static void fire(String view, String button) throws Exception {
        Object presenter = presenter(view);
        fireIn(presenter, button);
    }

    public static void fireIn(Object presenter, String button) throws Exception {
        fx(() -> {
            ButtonBase b = field(presenter, button);
            // fire runs the button's action handler without any mouse events.
            b.fire();
            return null;
        });
        // Lets the handler's queued work, such as a screen change, finish before the caller checks
        // it.
        settle();
    }

    public static void type(String view, String textField, String text) throws Exception {
        fx(() -> {
            TextInputControl t = field(presenter(view), textField);
            t.setText(text);
            return null;
        });
    }

    public static NotificationPane notification() {
        MainWindowPresenter main = presenter("MainWindowView");
        // The main window's content field is the pane that shows notifications.
        return field(main, "content");
    }

    /** The text of the notification shown, or null when none is shown. */
    public static String notificationText() throws Exception {
        // Gives the pane about 3 seconds, 30 tries of 100 ms, to appear before reporting none.
        for (int i = 0; i < 30 && !fx(() -> notification().isShowing()); i++) {
            Thread.sleep(100);
        }
        return fx(() -> notification().isShowing() ? notification().getText() : null);
    }

    /** Answers the notification shown with its action of this text ("✓" or "X"). */
    public static void answer(String actionText) throws Exception {
        Thread.sleep(600); // as a person would: once the notification has slid in
        fx(() -> {
            for (Action a : notification().getActions()) {
                if (a.getText().equals(actionText)) {
                    a.handle(new ActionEvent());
                    return null;
                }
            }
            throw new IllegalStateException("no action " + actionText + " in " + notification().getText());
        });
        // Waits for the pane to close, so that a later check does not see this notification again.
        waitFor(() -> !notification().isShowing(), "the notification to close");
    }
}
