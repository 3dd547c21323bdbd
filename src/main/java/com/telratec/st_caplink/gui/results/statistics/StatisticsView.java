/*
 * Empty afterburner view; the library finds its FXML and presenter by naming convention.
 */
package com.telratec.st_caplink.gui.results.statistics;

import com.airhacks.afterburner.views.FXMLView;

public class StatisticsView extends FXMLView {

}
