/*
 * Holds one certificate's entry in an OCSP request and encodes it as a Request: the CertId
 * followed by optional per-request extensions. OCSPRequest.addRequest creates instances, and
 * OCSPRequest.write writes them in turn.
 */
package ru.meldator.ocsp;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Запрос статуса сертификата ..
 */
public final class SingleRequest {

    private final CertId certId;
    /**
     * Starts empty; while it is empty, singleRequestExtensions is left out of the encoding.
     */
    private Map<ObjectIdentifier, Extension> extensions;

    /**
     * Конструктор ..
     *
     * @param certId {@link CertId} Идентификтор
     * @throws IllegalArgumentException {@code identifier} is null
     */
    SingleRequest(final CertId certId) {
        // Refusing a null CertId here is also what rejects null passed to OCSPRequest.addRequest.
        if (certId == null) {
            throw new IllegalArgumentException("{identifier} is null");
        }

        this.certId = certId;
        this.extensions = new LinkedHashMap<ObjectIdentifier, Extension>();
    }

    /**
     * Записывает запрос ..
     *
     * @param writer {@link Asn1Writer} Объект вывода
     * @throws IOException Ошибка ввода
     */
    final void write(final Asn1Writer writer) throws IOException {
        //
        // Request ::= SEQUENCE {
        //    reqCert                     CertID,
        //    singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL
        // }
        //

        final Asn1Writer singleRequestWriter
                = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);

        // reqCert comes first, as Request requires, and CertId encodes it as its own SEQUENCE.
        this.certId.write(singleRequestWriter);

        if (!this.extensions.isEmpty()) {
            // singleRequestExtensions is [0] EXPLICIT wrapping a SEQUENCE of Extension, and is
            // emitted only when the map is not empty.
            final Asn1Writer extensionsWriter
                    = singleRequestWriter
                    .writeConstructed(Asn1Tag.Type.CONTEXT, 0, 1)
                    .writeConstructed(Asn1Tags.SEQUENCE_TAG);

            for (final Extension extension : this.extensions.values()) {
                extension.write(extensionsWriter);
            }

            extensionsWriter.close();
        }

        singleRequestWriter.close();
    }

    /**
     * @return Строковое представление ..
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("Request[");
        // The CertId prints as its serial number in hex; for example, serial 255 shows as 0xff.
        builder.append("certificate=").append(this.certId);
        builder.append(',');
        builder.append("extensions=").append(this.extensions.values());
        builder.append(']');

        return builder.toString();
    }

}
