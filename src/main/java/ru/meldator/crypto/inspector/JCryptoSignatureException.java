package ru.meldator.crypto.inspector;

/**
 * The code of an application failed its integrity check.
 */
public class JCryptoSignatureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can leave a constructor that declares no throws clause.
     */
    public JCryptoSignatureException(String message) {
        super(message);
    }

    public JCryptoSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
