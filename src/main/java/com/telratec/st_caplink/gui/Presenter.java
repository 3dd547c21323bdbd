package com.telratec.st_caplink.gui;

/**
 * ViewBundle casts every view's presenter to this type, so all presenters must implement it.
 */
public interface Presenter {
    // don't add any method to this interface!
    // This is a marker interface, providing no functionality!
}
