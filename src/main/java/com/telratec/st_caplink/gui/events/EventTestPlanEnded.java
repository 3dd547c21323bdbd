/*
 * An immutable holder for a single pass flag fixed when constructed.
 */
package com.telratec.st_caplink.gui.events;

public class EventTestPlanEnded {
    private final boolean isPassed;

    public EventTestPlanEnded(boolean isPassed) {
        this.isPassed = isPassed;
    }

    public boolean isPassed() {
        return isPassed;
    }
}
