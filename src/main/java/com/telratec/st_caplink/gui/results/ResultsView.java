/*
 * Afterburner view class whose name pairs it with ResultsPresenter.
 */
package com.telratec.st_caplink.gui.results;

import com.airhacks.afterburner.views.FXMLView;

public class ResultsView extends FXMLView {

}
