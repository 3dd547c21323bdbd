/*
 * A data-free class whose type alone distinguishes it from others.
 */
package com.telratec.st_caplink.gui.events;

public class EventTestPlanFailed {
}
