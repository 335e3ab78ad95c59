/*
 * Maps DER ENUMERATED reason codes to constants. decode scans the values in turn and rejects any
 * code without a constant, such as 7, negatives or anything above 10.
 */
package ru.meldator.asn1.x509;

/**
 * CRLReason ::= ENUMERATED (RFC 5280); code 7 is not used.
 */
public enum CRLReason {

    UNSPECIFIED(0),

    KEY_COMPROMISE(1),

    CA_COMPROMISE(2),

    AFFILIATION_CHANGED(3),

    SUPERSEDED(4),

    CESSATION_OF_OPERATION(5),

    CERTIFICATE_HOLD(6),

    REMOVE_FROM_CRL(8),

    PRIVILEGE_WITHDRAWN(9),

    AA_COMPROMISE(10);

    private final int code;

    CRLReason(int code) {
        this.code = code;
    }

    /**
     * An unknown code throws IllegalArgumentException rather than Asn1Exception.
     */
    public static CRLReason decode(int code) {
        for (CRLReason reason : values()) {
            if (reason.code == code) {
                return reason;
            }
        }
        throw new IllegalArgumentException(String.format("unknown CRLReason code: %s", code));
    }
}
