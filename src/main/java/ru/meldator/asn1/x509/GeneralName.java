/*
 * Reads one GeneralName element of any choice. It keeps the content as a URI only when the tag is
 * context-specific [6]; any other choice is consumed and leaves the URI null.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;

/**
 * GeneralName; only the uniformResourceIdentifier [6] choice is kept.
 */
public final class GeneralName {

    private final URI uri;

    GeneralName(Asn1Reader reader) throws IOException {
        // The tag must be tested before readContent consumes the element.
        boolean isUri = reader.hasNext(Asn1Tag.Type.CONTEXT, 6);
        byte[] content = reader.readContent();
        if (!isUri) {
            this.uri = null;
            return;
        }
        try {
            // Text that is not a valid URI becomes an Asn1Exception.
            this.uri = new URI(new String(content, StandardCharsets.US_ASCII));
        } catch (URISyntaxException e) {
            throw new Asn1Exception(e);
        }
    }

    /**
     * @return the uniformResourceIdentifier, or null for any other choice
     */
    public URI getURI() {
        return uri;
    }
}
