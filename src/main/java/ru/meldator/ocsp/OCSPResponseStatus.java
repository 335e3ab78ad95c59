package ru.meldator.ocsp;

public enum OCSPResponseStatus {
    /**
     * OCSPResponseStatus ::= ENUMERATED {
     * successful          (0),
     * malformedRequest    (1),
     * internalError       (2),
     * tryLater            (3),
     * sigRequired         (5),
     * unauthorized        (6)
     * }
     */

    SUCCESSFUL(0),
    MALFORMED_REQUEST(1),
    INTERNAL_ERROR(2),
    TRY_LATER(3),
    /**
     * Code 4 is skipped on purpose because it is not assigned in the protocol.
     */
    SIG_REQUIRED(5),
    UNAUTHORIZED(6)
    ;

    private final int code;

    /**
     * Возвращает статус из кода
     *
     * @param code Идентификатор
     * @return Статус
     */
    public static OCSPResponseStatus fromCode(final int code) {
        // Linear search over six values; an unknown code throws instead of returning null.
        for (final OCSPResponseStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }

        throw new IllegalArgumentException(String.format(
                "unknown OCSPResponseStatus code: %s", code
        ));
    }

    /**
     * Конструктор ..
     *
     * @param code OCSP идентификатор
     */
    OCSPResponseStatus(final int code) {
        this.code = code;
    }

}
