// Stand-in for the Play licensing library's ValidationException (the licensing library is not served here).
package com.google.android.vending.licensing;

/**
 * Thrown when stored licensing data cannot be read back.
 */
public class ValidationException extends Exception {

    /**
     * The real class also has a no-argument constructor.
     */
    public ValidationException(String message) {
        super(message);
    }
}
