/*
 * Parses a SubjectPublicKeyInfo sequence and keeps only the subjectPublicKey bit string, handing
 * it out as a copy.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }
 */
public final class SubjectPublicKeyInfo {

    private final byte[] key;

    public SubjectPublicKeyInfo(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        Asn1Reader sequence = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        // The algorithm identifier is parsed only to move the reader past it; the object is
        // dropped.
        new AlgorithmIdentifier(sequence);
        this.key = sequence.readBitString(Asn1Tags.BIT_STRING_TAG);
        // Closing the sequence reader refuses data left over, so any element after
        // subjectPublicKey fails the parse.
        sequence.close();
    }

    /**
     * @return the bytes of subjectPublicKey
     */
    public byte[] getKey() {
        return key.clone();
    }
}
