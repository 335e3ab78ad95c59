/*
 * Parses the DER body of a basic OCSP response from an Asn1Reader into immutable fields and checks
 * its signature. The constructor reads BasicOCSPResponse in order. While ResponseData is read, a
 * listener on the outer reader copies the raw bytes into a buffer, and verify later passes those
 * saved bytes to a java.security.Signature along with the parsed algorithm and signature bits.
 * Single responses are keyed by CertId and extensions by object identifier, both in arrival order.
 * A duplicate key, a version other than v1 or a missing responderID stops parsing with an
 * Asn1Exception.
 */
package ru.meldator.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.AlgorithmMapper;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Ответ OCSP-сервера  ..
 */

public final class OCSPBasicResponse {

    /**
     * Exact encoded bytes of ResponseData as they were read from the input, kept so verify checks
     * the signature over the bytes received rather than over a re-encoding of the parsed fields.
     */
    private final byte[] tbsResponseData;

    /**
     * Конструктор ..
     *
     * @param reader  .
     * @throws IOException
     * @throws IllegalArgumentException {@code reader} is null.
     */
    OCSPBasicResponse(final Asn1Reader reader) throws IOException {
        // Package-private: OCSPResponse builds it from the content of the response OCTET STRING. A
        // null reader is rejected before anything is read.
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        //
        // BasicOCSPResponse ::= SEQUENCE {
        //      tbsResponseData      ResponseData,
        //      signatureAlgorithm   AlgorithmIdentifier,
        //      signature            BIT STRING,
        //      certs            [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL
        // }
        //

        final Asn1Reader basicReader
                = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        // Collects the bytes read through basicReader while registered as a listener; 1024 is only
        // the starting capacity, and the buffer grows as needed.
        final ByteArrayOutputStream tbsResponseData = new ByteArrayOutputStream(1024);
        // The listener is attached just before ResponseData is read and removed right after it, so
        // the buffer holds ResponseData and no part of signatureAlgorithm, signature or certs.
        basicReader.addListener(tbsResponseData);

        //
        // ResponseData ::= SEQUENCE {
        //     version              [0] EXPLICIT Version DEFAULT v1,
        //     responderID              ResponderID,
        //     producedAt               GeneralizedTime,
        //     responses                SEQUENCE OF SingleResponse,
        //     responseExtensions   [1] EXPLICIT Extensions OPTIONAL
        // }
        // Extensions ::= SEQUENCE OF Extension
        //

        {
            final Asn1Reader responseDataReader
                    = basicReader.readConstructed(Asn1Tags.SEQUENCE_TAG);

            // version

            if (responseDataReader.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
                // version is an explicit [0] wrapper around an INTEGER; when the tag is absent the
                // DEFAULT v1 applies, which is encoded as 0.
                this.version = responseDataReader.readConstructed(1)
                        .readInteger(Asn1Tags.INTEGER_TAG);
            } else {
                this.version = 0;
            }

            // Only v1 (0) is accepted; an explicit value of 1 fails here with an Asn1Exception.
            if (this.version != 0) {
                throw new Asn1Exception(String.format(
                        "unsupported response version: %s", this.version));
            }

            // responderID

            if (responseDataReader.hasNext(Asn1Tag.Type.CONTEXT, 1)) {
                // ResponderID is a CHOICE: tag [1] carries the responder's name, so exactly one of
                // responderName and responderKeyHash is set and the other stays null.
                this.responderName = new X500Principal(
                        responseDataReader.readContent()
                );
                this.responderKeyHash = null;
            } else if (responseDataReader.hasNext(Asn1Tag.Type.CONTEXT, 2)) {
                this.responderName = null;
                // Tag [2] carries the responder's key hash as an OCTET STRING inside the explicit
                // wrapper.
                this.responderKeyHash
                        = responseDataReader
                        .readConstructed(1)
                        .readOctetString(Asn1Tags.OCTET_STRING_TAG);
            } else {
                throw new Asn1Exception("expected responderID field");
            }

            // producedAt directly follows responderID and is stored as the long that
            // readGeneralizedTime returns.
            this.producedAt
                    = responseDataReader.readGeneralizedTime(Asn1Tags.GENERALIZED_TIME_TAG);

            // single responses

            {
                // LinkedHashMap keeps the order in which the responder listed the single
                // responses.
                final Map<CertId, OCSPSingleResponse> responses = new LinkedHashMap<CertId, OCSPSingleResponse>();
                {
                    final Asn1Reader singleResponses = responseDataReader.readConstructed(Asn1Tags.SEQUENCE_TAG);

                    // Reads SingleResponse entries for as long as the next element is a SEQUENCE;
                    // an empty list yields an empty map.
                    while (singleResponses.hasNext(Asn1Tags.SEQUENCE_TAG)) {
                        final OCSPSingleResponse response = new OCSPSingleResponse(singleResponses);

                        // CertId equality covers the hash algorithm, both issuer hashes and the
                        // serial number. Two entries for the same certificate under the same
                        // algorithm therefore count as duplicates, and the whole response is
                        // rejected.
                        if (responses.put(response.getCertId(), response) != null) {
                            throw new Asn1Exception(String.format(
                                    "response contains more than one instance " +
                                            "of the single response with %s identifier",
                                    response.getCertId()
                            ));
                        }
                    }

                    singleResponses.close();
                }

                // Read-only view, so getResponses can hand the map out without copying it.
                this.responses = Collections.unmodifiableMap(responses);
            }

            // extensions

            if (responseDataReader.hasNext(Asn1Tag.Type.CONTEXT, 1)) {
                // Tag [1] was also tested for responderID above, but responderID, producedAt and
                // responses have been consumed by now, so here it can only be responseExtensions.
                final Asn1Reader extensionsReader
                        = responseDataReader.readConstructed(1);

                final Map<ObjectIdentifier, Extension> extensions
                        = new LinkedHashMap<ObjectIdentifier, Extension>();
                {
                    final Asn1Reader seqReader
                            = extensionsReader.readConstructed(Asn1Tags.SEQUENCE_TAG);

                    while (seqReader.hasNext(Asn1Tags.SEQUENCE_TAG)) {
                        final Extension extension = new Extension(seqReader);

                        // A repeated extension identifier rejects the response instead of letting
                        // the later extension replace the earlier one.
                        if (extensions.put(extension.getIdentifier(), extension) != null) {
                            throw new Asn1Exception(String.format(
                                    "response contains more than one instance " +
                                            "of the extension with %s identifier",
                                    extension.getIdentifier()
                            ));
                        }
                    }

                    seqReader.close();
                }

                this.extensions = Collections.unmodifiableMap(extensions);
            } else {
                // When responseExtensions is absent the map is empty, not null.
                this.extensions = Collections.emptyMap();
            }

            responseDataReader.close();
        }

        // Removing the listener here keeps signatureAlgorithm, signature and certs out of the
        // bytes that verify checks.
        basicReader.removeListener(tbsResponseData);
        this.tbsResponseData = tbsResponseData.toByteArray();

        //
        // AlgorithmIdentifier ::= SEQUENCE {
        //    algorithm       OBJECT IDENTIFIER,
        //    parameters      ANY DEFINED BY algorithm OPTIONAL
        // }
        //

        this.signatureAlgorithm = new AlgorithmIdentifier(basicReader);

        // signature

        this.signature = basicReader.readBitString(Asn1Tags.BIT_STRING_TAG);

        // certificates

        if (basicReader.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
            // certs is an explicit [0] wrapper around SEQUENCE OF Certificate, and each
            // Certificate is itself a SEQUENCE.
            final Asn1Reader certsReader
                    = basicReader.readConstructed(1);
            final Asn1Reader sequenceReader
                    = certsReader.readConstructed(Asn1Tags.SEQUENCE_TAG);
            final List<X509Certificate> certs
                    = new ArrayList<X509Certificate>();

            try {
                final CertificateFactory factory
                        = CertificateFactory.getInstance("X.509");

                while (sequenceReader.hasNext(Asn1Tags.SEQUENCE_TAG)) {
                    // Each certificate element is handed to the CertificateFactory as a stream
                    // over its own encoding.
                    final InputStream contentStream
                            = sequenceReader.readElementAsStream();

                    certs.add((X509Certificate) factory.generateCertificate(contentStream));

                    contentStream.close();
                }
            } catch (final CertificateException ex) {
                // If the factory cannot parse a certificate, the error is reported as an
                // Asn1Exception and the whole response fails.
                throw new Asn1Exception(ex);
            }

            sequenceReader.close();

            this.certificates
                    = Collections.unmodifiableList(certs);
        } else {
            // When the certs field is absent the list is empty, not null.
            this.certificates = Collections.emptyList();
        }

        basicReader.close();
    }


    private final int version;
    /**
     * Set only when responderID uses the name form; null otherwise.
     */
    private final X500Principal responderName;
    /**
     * Set only when responderID uses the key-hash form; null otherwise.
     */
    private final byte[] responderKeyHash;
    private final long producedAt;
    private final Map<CertId, OCSPSingleResponse> responses;
    private final Map<ObjectIdentifier, Extension> extensions;
    private final AlgorithmIdentifier signatureAlgorithm;
    private final byte[] signature;
    private final List<X509Certificate> certificates;


    public final X500Principal getResponderName() {
        return this.responderName;
    }

    /**
     * Returns a copy so callers cannot change the stored hash; returns null when the responder was
     * identified by name.
     */
    public final byte[] getResponderKeyHash() {
        return this.responderKeyHash == null
                ? null : this.responderKeyHash.clone();
    }

    public final long getProducedAt() {
        return this.producedAt;
    }

    public final Map<CertId, OCSPSingleResponse> getResponses() {
        return this.responses;
    }

    public final Map<ObjectIdentifier, Extension> getExtensions() {
        return this.extensions;
    }

    public final List<X509Certificate> getCertificates() {
        return this.certificates;
    }

    /**
     * Проверяет подпись ocsp ответа с помощью открытого ключа ..
     *
     * @param key {@link PublicKey} Открытый ключ, который идентифицирован
     *            в качестве соответствующего ключа подписавшего сертификата.
     * @return {@code true} Подпись корректна.
     * @throws NoSuchAlgorithmException           Алгоритм подписи недоступен в
     *                                            текущей реализации платформы.
     * @throws InvalidAlgorithmParameterException .
     * @throws InvalidKeyException                Ключ не подходит для выполнения операции
     *                                            на текущей реализации платформы.
     * @throws SignatureException                 унаследованная системная ошибка при выполнении
     *                                            операции или неправильно сформированная подпись.
     */
    public final boolean verify(final PublicKey key) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, SignatureException {
        // AlgorithmMapper looks up the JCA name from the signatureAlgorithm OID; getInstance
        // throws NoSuchAlgorithmException if no installed provider offers that name.
        final Signature verifier = Signature.getInstance(AlgorithmMapper.getAlgorithmName("Signature", signatureAlgorithm.getIdentifier()));
        verifier.initVerify(key);
        // Only the ResponseData bytes are signed input. A mismatched signature returns false
        // rather than throwing, and the key is expected to be the responder's, for example taken
        // from one of getCertificates.
        verifier.update(tbsResponseData);
        return verifier.verify(signature);
    }

    /**
     * @return Строковое представление ..
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("OCSPBasicResponse[");
        builder.append("version=").append(this.version);
        builder.append(',');
        builder.append("producedAt=").append(this.producedAt);
        builder.append(',');
        // Lists the single responses and extensions in parsed order; the responder identity and
        // certificates are left out.
        builder.append("responses=").append(this.responses.values());
        builder.append(',');
        builder.append("extensions=").append(this.extensions.values());
        builder.append(',');
        builder.append("signature==").append(this.signatureAlgorithm);
        builder.append(']');

        return builder.toString();
    }

}
