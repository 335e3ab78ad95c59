/*
 * Builds an OCSP request and encodes it in DER. Callers add one SingleRequest per CertId with
 * addRequest, may attach request-level extensions with addExtension, and then call write. write
 * emits TBSRequest with the requests in the order they were added. The version field is left out
 * so the DEFAULT v1 applies, and no optionalSignature is written.
 */
package ru.meldator.ocsp;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.oid.ObjectIdentifier;

/**
 * OCSP запрос .
 */
public final class OCSPRequest {

    /**
     * version ::= INTEGER {  v1(0) }
     * OCSPRequest ::= SEQUENCE {
     * tbsRequest                  TBSRequest,
     * optionalSignature   [0]     EXPLICIT Signature OPTIONAL
     * }
     * TBSRequest ::= SEQUENCE {
     * version             [0]     EXPLICIT Version DEFAULT v1,
     * requestorName       [1]     EXPLICIT GeneralName OPTIONAL,
     * requestList                 SEQUENCE OF Request,
     * requestExtensions   [2]     EXPLICIT Extensions OPTIONAL
     * }
     * Signature ::= SEQUENCE {
     * signatureAlgorithm          AlgorithmIdentifier,
     * signature           BIT STRING,
     * certs               [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
     * Certificate ::= SEQUENCE {
     * tbsCertificate              TBSCertificate,
     * signatureAlgorithm          AlgorithmIdentifier,
     * signatureValue              BIT STRING } }
     */

    private Map<CertId, SingleRequest> certificateRequests = new LinkedHashMap<CertId, SingleRequest>();
    /**
     * Request-level extensions keyed by identifier, so each identifier appears at most once;
     * insertion order is kept for encoding.
     */
    private Map<ObjectIdentifier, Extension> extensions = new LinkedHashMap<ObjectIdentifier, Extension>();
    /**
     * If this list is not empty, write uses the subject of its first certificate as requestorName;
     * an empty list leaves requestorName out.
     */
    private List<X509Certificate> certificates = Collections.emptyList();

    /**
     * Конструктор ..
     */
    public OCSPRequest() {
    }

    /**
     * Добавляет ..
     *
     * @param certId {@link CertId} Идентификатор сертефиката
     * @return {@link SingleRequest} Запрос
     */
    public final SingleRequest addRequest(final CertId certId) {
        // A CertId equal to one already added (same algorithm, hashes and serial) is rejected with
        // IllegalStateException. A null certId passes this check and is then rejected by the
        // SingleRequest constructor.
        if (this.certificateRequests.containsKey(certId)) {
            throw new IllegalStateException("{certificateIdentifier} already added");
        }

        // The returned SingleRequest is the same object stored in the map, so it is the one write
        // encodes.
        final SingleRequest request = new SingleRequest(certId);

        if (this.certificateRequests.put(certId, request) != null) {
            throw new AssertionError();
        }

        return request;
    }

    /**
     * Добавляет ..
     *
     * @param extension {@link Extension} Расширение
     */
    public final void addExtension(final Extension extension) {
        if (this.extensions.containsKey(extension.getIdentifier())) {
            throw new IllegalStateException("{extension} already added");
        }

        // Uniqueness was checked just above, so put finds no existing entry here.
        if (this.extensions.put(extension.getIdentifier(), extension) != null) {
            throw new AssertionError();
        }
    }

    /**
     * Записывает запрос ..
     *
     * @param writer {@link Asn1Writer} Объект записи
     * @throws IOException Ошибка ввода
     */
    public final void write(final Asn1Writer writer) throws IOException {
        // requestList must hold at least one Request, so an empty request is refused before
        // anything is written.
        if (this.certificateRequests.isEmpty()) {
            throw new IllegalStateException("request does not contain any certificates");
        }

        final Asn1Writer ocspRequestWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);

        final Asn1Writer tbsWriter = ocspRequestWriter.writeConstructed(Asn1Tags.SEQUENCE_TAG);

        if (!this.certificates.isEmpty()) {
            // requestorName is [1] EXPLICIT GeneralName using the directoryName choice [4], which
            // holds the DER of the first certificate's subject name.
            final Asn1Writer requestorNameWriter = tbsWriter.writeConstructed(Asn1Tag.Type.CONTEXT, 1, 1).writeConstructed(Asn1Tag.Type.CONTEXT, 4, 1);
            requestorNameWriter.writeElement(this.certificates.get(0).getSubjectX500Principal().getEncoded());
        }

        {
            final Asn1Writer sequenceOfWriter = tbsWriter.writeConstructed(Asn1Tags.SEQUENCE_TAG);

            // Iteration follows insertion order, so requests appear in the order addRequest was
            // called.
            for (final SingleRequest singleRequest : this.certificateRequests.values()) {
                singleRequest.write(sequenceOfWriter);
            }

            sequenceOfWriter.close();
        }

        if (!this.extensions.isEmpty()) {
            // requestExtensions is [2] EXPLICIT around a SEQUENCE of Extension, and is written
            // only when at least one extension was added.
            final Asn1Writer ocspExtensionsWriter = tbsWriter.writeConstructed(Asn1Tag.Type.CONTEXT, 2, 1).writeConstructed(Asn1Tags.SEQUENCE_TAG);

            for (final Extension extension : this.extensions.values()) {
                extension.write(ocspExtensionsWriter);
            }

            ocspExtensionsWriter.close();
        }

        // Inner writers are closed before outer ones, matching the nesting of TBSRequest inside
        // OCSPRequest.
        tbsWriter.close();
        ocspRequestWriter.close();
    }

    /**
     * Строковое представление объекта
     *
     * @return Объект
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("OCSPRequest[");
        // version is printed as the constant 0 because write leaves version out, so the DEFAULT v1
        // applies.
        builder.append("version=").append(0);
        builder.append(',');
        builder.append("requests=").append(this.certificateRequests.values());
        builder.append(',');
        builder.append("extensions=").append(this.extensions.values());
        builder.append(']');

        return builder.toString();
    }


}
