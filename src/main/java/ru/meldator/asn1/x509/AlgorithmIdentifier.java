/*
 * Holds an algorithm object identifier that is read from, or written as, a SEQUENCE containing
 * just that identifier. Equality, hash and text all come from the identifier alone.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.ObjectIdentifier;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL };
 * the parameters are not kept, and the algorithm alone makes the value.
 */
public final class AlgorithmIdentifier {

    private final ObjectIdentifier identifier;

    public AlgorithmIdentifier(ObjectIdentifier identifier) {
        if (identifier == null) {
            throw new IllegalArgumentException("{identifier} is null");
        }
        this.identifier = identifier;
    }

    public AlgorithmIdentifier(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        // Only the first element of the child is read, and the child is never closed, so any
        // parameters after it are skipped without error.
        this.identifier = reader.readConstructed(Asn1Tags.SEQUENCE_TAG).readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);
    }

    public ObjectIdentifier getIdentifier() {
        return identifier;
    }

    public void write(Asn1Writer writer) throws IOException {
        Asn1Writer sequence = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        // No parameters element is written, so a value read with parameters does not come back
        // byte for byte.
        sequence.writeObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG, identifier);
        sequence.close();
    }

    @Override
    public boolean equals(Object object) {
        // Two values whose encodings differ only in their parameters compare equal.
        return object instanceof AlgorithmIdentifier && identifier.equals(((AlgorithmIdentifier)object).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier.toString();
    }
}
