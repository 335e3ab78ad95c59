package ru.meldator.crypto.verification;

/**
 * The integrity of an application's code could not be checked.
 */
public class VerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, and raised when the jar cannot be read, not when a check fails.
     */
    public VerificationException(String message) {
        super(message);
    }
}
