/*
 * Unchecked exception PasswordPolicy throws when a matching password has fewer than three
 * characters.
 */
package com.telratec.st_caplink.daofactories;

public class PasswordsTooShortException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PasswordsTooShortException(String message){
        super(message);
    }
}
