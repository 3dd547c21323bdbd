/*
 * An immutable value with three flags (running, finished, passed), each fixed by the constructor
 * and read through its getter.
 */
package com.telratec.st_caplink.gui.events;

public class EventTestPlanRunning {
    private final boolean isRunning;
    private final boolean isPassed;
    private final boolean isFinished;

    /**
     * Parameters come as running, finished, passed, unlike the field order, so callers must follow
     * this order.
     */
    public EventTestPlanRunning(boolean isRunning, boolean isFinished, boolean isPassed) {
        this.isRunning = isRunning;
        this.isPassed = isPassed;
        this.isFinished = isFinished;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isPassed() {
        return isPassed;
    }

    public boolean isFinished() {
        return isFinished;
    }
}
