package com.landetra.testmanagement.pickers.exception;

/**
 * Checked exception for a picker search that failed; the original failure is the cause.
 */
public class PickerException extends Exception {
    public PickerException(String message, Throwable cause) {
        super(message, cause);
    }
}
