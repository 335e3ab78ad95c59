package ru.meldator.crypto.verification;

/**
 * Result of VerificationProvider.verify. Only OK records the application as verified.
 */
public enum VerificationState {

    /** The jar is signed, and every entry matches its signature. */
    OK,

    /** No jar on the class path has the application's name as its Implementation-Title. */
    NOT_FOUND,

    /** The jar, or one of its entries, is not signed. */
    NOT_SIGNED,

    /** An entry does not match its signature. */
    ALTERED
}
