/*
 * Pairs an extension identifier with its raw extnValue bytes, read from or written as the DER
 * Extension SEQUENCE. The value is copied when built, equality and hash use both the identifier
 * and the value bytes, and toString prints the value in hex.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;
import java.util.Arrays;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING };
 * the criticality is not kept, and the extension is written as not critical.
 */
public final class Extension {

    private final ObjectIdentifier identifier;

    private final byte[] value;

    public Extension(ObjectIdentifier identifier, byte[] value) {
        if (identifier == null || value == null) {
            throw new IllegalArgumentException("{identifier} or {value} is null");
        }
        this.identifier = identifier;
        // The copy keeps later changes to the caller's array from altering this extension.
        this.value = value.clone();
    }

    public Extension(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        Asn1Reader sequence = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        this.identifier = sequence.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);
        // A critical flag, if present, is a BOOLEAN (universal 1) and is read and discarded.
        if (sequence.hasNext(Asn1Tag.Type.UNIVERSAL, 1)) {
            sequence.readContent();
        }
        this.value = sequence.readOctetString(Asn1Tags.OCTET_STRING_TAG);
        // Fails if anything follows extnValue.
        sequence.close();
    }

    public ObjectIdentifier getIdentifier() {
        return identifier;
    }

    public void write(Asn1Writer writer) throws IOException {
        Asn1Writer sequence = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        sequence.writeObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG, identifier);
        // No critical element is written, so an extension read as critical is written back as not
        // critical.
        sequence.writeOctetString(Asn1Tags.OCTET_STRING_TAG, value);
        sequence.close();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Extension)) {
            return false;
        }
        Extension other = (Extension)object;
        return identifier.equals(other.identifier) && Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Built from the same two parts as equals, so equal extensions hash alike.
        return 31 * identifier.hashCode() + Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Extension[").append(identifier).append(",value=");
        for (byte b : value) {
            // & 0xff stops sign extension, so each byte prints as two hex digits; for example, -1
            // prints as ff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.append(']').toString();
    }
}
