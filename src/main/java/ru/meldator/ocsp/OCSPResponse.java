/*
 * Parses the outer OCSPResponse envelope: the status code and, when present, the response bytes.
 * Only the basic response type is understood; its content is handed to OCSPBasicResponse, and any
 * other type raises an Asn1Exception. When responseBytes is absent, both the type and the basic
 * response stay null.
 */
package ru.meldator.ocsp;

import java.io.IOException;

import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.oid.ObjectIdentifier;

/**
 * OCSP ответ .
 */
public final class OCSPResponse {

    /**
     * Конструктор ..
     *
     * @param reader {@link Asn1Reader} .
     * @throws IOException
     */
    public OCSPResponse(final Asn1Reader reader) throws IOException {
        //
        // OCSPResponse ::= SEQUENCE {
        //    responseStatus         OCSPResponseStatus,
        //    responseBytes      [0] EXPLICIT ResponseBytes OPTIONAL
        // }
        //

        final Asn1Reader ocspResponseReader = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);

        // Status is an ENUMERATED value; fromCode throws IllegalArgumentException for any code
        // outside the enum, for example 4.
        this.status = OCSPResponseStatus.fromCode(ocspResponseReader.readInteger(Asn1Tags.ENUMERATED_TAG));

        // responseBytes is optional and explicitly tagged [0].
        if (ocspResponseReader.hasNext(Asn1Tag.Type.CONTEXT, 0)) {

            //
            // responseBytes ::= SEQUENCE {
            //    responseType   OBJECT IDENTIFIER,
            //    response       OCTET STRING
            // }
            //

            final Asn1Reader respReader = ocspResponseReader.readConstructed(1).readConstructed(Asn1Tags.SEQUENCE_TAG);

            this.responseType = respReader.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);

            if (OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(this.responseType)) {
                // The BasicOCSPResponse is parsed directly from the content of the response OCTET
                // STRING, without copying it out first.
                this.basicResponse =
                        new OCSPBasicResponse(respReader.readConstructed(Asn1Tags.OCTET_STRING_TAG, 1));
            } else {
                throw new Asn1Exception(String.format("unsupported response type: %s", this.responseType));
            }

            respReader.close();
        } else {
            // Without responseBytes, getBasicResponse returns null and the status is the only
            // result carried.
            this.responseType = null;
            this.basicResponse = null;
        }

        ocspResponseReader.close();
    }

    private final OCSPResponseStatus status;
    private final ObjectIdentifier responseType;
    private final OCSPBasicResponse basicResponse;


    /**
     * @return Статус ..
     */
    public final OCSPResponseStatus getStatus() {
        return this.status;
    }

    /**
     * @return {@link OCSPBasicResponse} .
     */
    public final OCSPBasicResponse getBasicResponse() {
        // Null when the response carried no responseBytes.
        return this.basicResponse;
    }

    /**
     * @return Строковое представление ..
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("OCSPResponse[");
        builder.append("status=").append(this.status);
        builder.append(',');
        builder.append("type=").append(this.responseType);
        builder.append(',');
        builder.append("response=").append(this.basicResponse);
        builder.append(']');

        return builder.toString();
    }

}
