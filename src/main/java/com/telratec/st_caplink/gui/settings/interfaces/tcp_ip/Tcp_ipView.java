/*
 * Afterburner view that loads the FXML and Tcp_ipPresenter matched by its name.
 */
package com.telratec.st_caplink.gui.settings.interfaces.tcp_ip;

import com.airhacks.afterburner.views.FXMLView;

public class Tcp_ipView extends FXMLView{

}
