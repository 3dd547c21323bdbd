/*
 * Afterburner view whose getPresenter returns the DeviceInterfacesTemplatePresenter that callers
 * cast to.
 */
package com.telratec.st_caplink.gui.settings.interfaces;

import com.airhacks.afterburner.views.FXMLView;

public class DeviceInterfacesTemplateView extends FXMLView {

}
