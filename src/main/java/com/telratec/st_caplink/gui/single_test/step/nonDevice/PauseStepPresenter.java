/*
 * Presenter for the pause step layout; it holds no state or logic.
 */
package com.telratec.st_caplink.gui.single_test.step.nonDevice;

import com.telratec.st_caplink.gui.Presenter;

public class PauseStepPresenter implements Presenter {
}
