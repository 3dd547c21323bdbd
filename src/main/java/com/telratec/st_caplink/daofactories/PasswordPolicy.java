package com.telratec.st_caplink.daofactories;

/**
 * This class implements some basic password rules. On projects, these should 
 * be value objects only being configurable, such that they are not tied to code
 * but to environment instead.
 * 
 */
public class PasswordPolicy {

    /**
     * Checks that both passwords are equal and long enough.
     * 
     * @param aPassword
     * @param aConfirmedPassword 
     */
    public static void checkPasswords(String aPassword, String aConfirmedPassword)
        throws PasswordsDontMatchException, PasswordsTooShortException {
       
        // TODO: This should be a value object!
        if(!aPassword.equals(aConfirmedPassword)) {
            // Equality is checked first, so a short and mismatched pair reports a mismatch. A null
            // aPassword throws NullPointerException, while a null confirmation counts as a
            // mismatch.
            throw new PasswordsDontMatchException("FATAL: Passwords don't match!");
        } else if (aPassword.length() < 3) {
            // The minimum is 3 characters: "ab" fails and "abc" passes.
            throw new PasswordsTooShortException("FATAL: Password too short!");
        }
    }
}
