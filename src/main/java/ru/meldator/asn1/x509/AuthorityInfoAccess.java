/*
 * Parses an authorityInfoAccess extension value, unwrapped from its OCTET STRING, into a read-only
 * list of access descriptions. Each description pairs a method identifier with a GeneralName,
 * which keeps a URI when it has one.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.oid.ObjectIdentifier;

/**
 * The id-pe-authorityInfoAccess extension value: AuthorityInfoAccessSyntax ::= SEQUENCE OF AccessDescription.
 */
public final class AuthorityInfoAccess {

    private final List<AccessDescription> accessDescriptions;

    public AuthorityInfoAccess(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        // The OCTET STRING reader is limited to one element and is not closed, so only the inner
        // SEQUENCE is read from it.
        Asn1Reader sequence = reader.readConstructed(Asn1Tags.OCTET_STRING_TAG, 1).readConstructed(Asn1Tags.SEQUENCE_TAG);
        List<AccessDescription> descriptions = new ArrayList<AccessDescription>();
        // The loop stops at the first element that is not a SEQUENCE, and close then fails if such
        // an element is left; an empty sequence gives an empty list.
        while (sequence.hasNext(Asn1Tags.SEQUENCE_TAG)) {
            descriptions.add(new AccessDescription(sequence));
        }
        sequence.close();
        this.accessDescriptions = Collections.unmodifiableList(descriptions);
    }

    public List<AccessDescription> getAccessDescriptions() {
        return accessDescriptions;
    }

    /**
     * AccessDescription ::= SEQUENCE { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }
     */
    public static final class AccessDescription {

        private final ObjectIdentifier method;

        private final GeneralName location;

        AccessDescription(Asn1Reader reader) throws IOException {
            Asn1Reader sequence = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
            this.method = sequence.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);
            // GeneralName consumes the location whatever its choice, and close rejects anything
            // after it.
            this.location = new GeneralName(sequence);
            sequence.close();
        }

        public ObjectIdentifier getMethod() {
            return method;
        }

        public GeneralName getLocation() {
            return location;
        }
    }
}
