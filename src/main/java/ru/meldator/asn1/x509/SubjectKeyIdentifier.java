/*
 * Reads the key identifier of a subject key identifier extension from an OCTET STRING nested
 * inside another OCTET STRING, and keeps the inner bytes.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;

/**
 * The id-ce-subjectKeyIdentifier extension value.
 */
public final class SubjectKeyIdentifier {

    private final byte[] keyIdentifier;

    public SubjectKeyIdentifier(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        this.keyIdentifier = reader.readConstructed(Asn1Tags.OCTET_STRING_TAG, 1).readOctetString(Asn1Tags.OCTET_STRING_TAG);
    }

    public byte[] getKeyIdentifier() {
        // A copy is returned each time, so callers cannot change the stored identifier.
        return keyIdentifier.clone();
    }
}
