package ru.meldator.asn1.x509;

import java.io.IOException;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;

/**
 * The id-ce-authorityKeyIdentifier extension value; only keyIdentifier [0] is kept.
 */
public final class AuthorityKeyIdentifier {

    private final byte[] keyIdentifier;

    public AuthorityKeyIdentifier(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        Asn1Reader sequence = reader.readConstructed(Asn1Tags.OCTET_STRING_TAG, 1).readConstructed(Asn1Tags.SEQUENCE_TAG);
        // keyIdentifier is taken only when it comes first. Later fields are left unread, because
        // the sequence is not closed.
        this.keyIdentifier = sequence.hasNext(Asn1Tag.Type.CONTEXT, 0) ? sequence.readContent() : null;
    }

    /**
     * @return the key identifier, or null when the extension has none
     */
    public byte[] getKeyIdentifier() {
        // A copy is returned, so callers cannot change the stored bytes.
        return keyIdentifier == null ? null : keyIdentifier.clone();
    }
}
