/*
 * IOException subtype thrown by the DER reader and decoder, carrying either a message or a wrapped
 * cause.
 */
package ru.meldator.asn1;

import java.io.IOException;

/**
 * Malformed or unexpected DER data.
 */
public class Asn1Exception extends IOException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(Throwable cause) {
        super(cause);
    }
}
