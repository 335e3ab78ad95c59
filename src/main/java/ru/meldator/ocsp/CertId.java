package ru.meldator.ocsp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.AlgorithmMapper;
import ru.meldator.asn1.x509.AuthorityKeyIdentifier;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.oid.PKCSObjectIdentifiers;
import ru.meldator.oid.PKIXObjectIdentifiers;

/**
 * Идентификатор сертификата в запросе ..
 */
public final class CertId {

    private final AlgorithmIdentifier hashAlgorithm;
    private final byte[] issuerNameHash;
    private final byte[] issuerKeyHash;
    private final BigInteger serialNumber;

    /**
     * Конструктор ..
     *
     * @param certificate {@link X509Certificate} Сертификат с идентификатором.
     * @throws IllegalArgumentException {@code certificate} is null
     */
    public CertId(final X509Certificate certificate) {
        if (certificate == null) {
            throw new IllegalArgumentException("{certificate} is null");
        }

        final MessageDigest digest;

        try {
            // Every Java platform is required to provide SHA-1, so a failure here is treated as
            // impossible.
            digest = MessageDigest.getInstance("SHA-1");
        } catch (final NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }

        this.hashAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_sha1);
        // The issuer DN from the subject certificate is hashed, which matches the issuer's subject
        // DN.
        this.issuerNameHash = digest.digest(certificate.getIssuerX500Principal().getEncoded());

        final byte[] encodedAuthorityKeyIdentifier
                = certificate.getExtensionValue(PKIXObjectIdentifiers.id_ce_authorityKeyIdentifier.toString());

        // Without an authority key identifier there is no key hash, so construction fails.
        if (encodedAuthorityKeyIdentifier == null) {
            throw new IllegalArgumentException("{certificate} does not " +
                    "contain the id-ce-authorityKeyIdentifier extension");
        }

        final AuthorityKeyIdentifier authorityKeyIdentifier;

        try {
            // getExtensionValue returns the extension value wrapped in an OCTET STRING;
            // Asn1.decode is given those bytes as they are.
            authorityKeyIdentifier = Asn1.decode(encodedAuthorityKeyIdentifier, AuthorityKeyIdentifier.class);
        } catch (final IOException ex) {
            throw new IllegalArgumentException(ex);
        }

        // The keyIdentifier field is used directly as issuerKeyHash, so it only matches when the
        // issuer computed it the same way.
        this.issuerKeyHash = authorityKeyIdentifier.getKeyIdentifier();

        if (this.issuerKeyHash == null) {
            throw new IllegalArgumentException(
                    "expected id-ce-authorityKeyIdentifier/keyIdentifier");
        }

        this.serialNumber = certificate.getSerialNumber();
    }

    /**
     * Конструктор ..
     *
     * @param certificate {@link X509Certificate} Сертификат с идентификатором.
     * @param issuer      {@link X509Certificate} Сертификат издателя.
     * @throws IllegalArgumentException {@code certificate} or {@code serialNumber} is null.
     * @throws IllegalArgumentException {@code issuer} is null.
     */
    public CertId(final X509Certificate certificate, final X509Certificate issuer) {
        // Uses SHA-1 as the hash algorithm.
        this(certificate, null, issuer, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_sha1));
    }

    /**
     * Конструктор ..
     *
     * @param certificate {@link X509Certificate} Сертификат с идентификатором.
     * @param serialNumber {@link BigInteger} Серийный номер (не используется).
     * @param issuer       {@link X509Certificate} Сертификат издателя.
     * @param hashAlgorithm {@link AlgorithmIdentifier} The hash algorithm.
     * @throws IllegalArgumentException {@code certificate} or {@code serialNumber} is null.
     * @throws IllegalArgumentException {@code issuer} is null.
     */
    private CertId(final X509Certificate certificate, final BigInteger serialNumber, final X509Certificate issuer, final AlgorithmIdentifier hashAlgorithm) {
        if (certificate == null) {
            throw new IllegalArgumentException("{certificate} or {serialNumber} is null");
        }

        if (issuer == null) {
            throw new IllegalArgumentException("{issuer} is null");
        }

        final MessageDigest digest;

        try {
            // The digest is chosen from the given algorithm OID; an unknown one becomes
            // IllegalArgumentException.
            digest = MessageDigest.getInstance(AlgorithmMapper.getAlgorithmName("MessageDigest", hashAlgorithm.getIdentifier()));
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException(ex);
        }

        //
        // 1) issuerNameHash ::= HASH(issuer.SubjectX500Principal.DER)
        //

        this.hashAlgorithm = hashAlgorithm;
        // Example: for issuer subject DN bytes D, issuerNameHash = SHA-1(D), which is 20 bytes.
        this.issuerNameHash = digest.digest(issuer.getSubjectX500Principal().getEncoded());

        //
        // 2) issuerKeyHash ::= HASH(issuer.SubjectPublicKeyInfo.subjectPublicKey)
        //

        final SubjectPublicKeyInfo subjectPublicKeyInfo;

        try {
            subjectPublicKeyInfo = Asn1.decode(
                    issuer.getPublicKey().getEncoded(),
                    SubjectPublicKeyInfo.class
            );
        } catch (final IOException ex) {
            throw new IllegalArgumentException(ex);
        }

        // Only the BIT STRING contents of subjectPublicKey are hashed, without the algorithm
        // identifier or tag and length.
        this.issuerKeyHash = digest
                .digest(subjectPublicKeyInfo.getKey());

        // certificate was checked non-null above, so serialNumber is always set here.
        this.serialNumber = certificate == null
                ? null : certificate.getSerialNumber();
    }

    /**
     * Конструктор ..
     *
     * @param reader {@link Asn1Reader} .
     * @throws IOException
     */
    public CertId(final Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{asn1Value} is null");
        }

        //
        // CertID ::= SEQUENCE {
        //    hashAlgorithm       AlgorithmIdentifier,
        //    issuerNameHash      OCTET STRING,
        //    issuerKeyHash       OCTET STRING,
        //    serialNumber        INTEGER
        // }
        //

        final Asn1Reader sequenceReader
                = reader
                .readConstructed(Asn1Tags.SEQUENCE_TAG);

        this.hashAlgorithm = new AlgorithmIdentifier(sequenceReader);
        this.issuerNameHash = sequenceReader.readOctetString(Asn1Tags.OCTET_STRING_TAG);
        this.issuerKeyHash = sequenceReader.readOctetString(Asn1Tags.OCTET_STRING_TAG);
        // The decoded hashAlgorithm is kept as is, so equality with a locally built CertId
        // requires identical AlgorithmIdentifier values.
        this.serialNumber = sequenceReader.readBigInteger(Asn1Tags.INTEGER_TAG);

        sequenceReader.close();
    }

    /**
     * Записывает ..
     *
     * @param asn1Writer {@link Asn1Writer} .
     * @throws IOException
     */
    public final void write(final Asn1Writer asn1Writer) throws IOException {
        final Asn1Writer nestedWriter
                = asn1Writer
                .writeConstructed(Asn1Tags.SEQUENCE_TAG);

        this.hashAlgorithm.write(nestedWriter);
        nestedWriter.writeOctetString(Asn1Tags.OCTET_STRING_TAG, this.issuerNameHash);
        nestedWriter.writeOctetString(Asn1Tags.OCTET_STRING_TAG, this.issuerKeyHash);
        nestedWriter.writeBigInteger(Asn1Tags.INTEGER_TAG, this.serialNumber);

        nestedWriter.close();
    }

    // object override

    /**
     * @return A hash code {@link Integer} value for this object.
     */
    @Override
    public final int hashCode() {
        int result = 17;

        result = 37 * result + this.hashAlgorithm.hashCode();
        result = 37 * result + Arrays.hashCode(this.issuerNameHash);
        result = 37 * result + Arrays.hashCode(this.issuerKeyHash);
        // serialNumber is dereferenced, so every constructed CertId must have a non-null serial.
        result = 37 * result + this.serialNumber.hashCode();

        return result;
    }

    /**
     * @param object The object to compare with current object.
     * @return {@code true} If the specified object is equal to this object.
     */
    @Override
    public final boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object instanceof CertId) {
            final CertId other = (CertId) object;

            if (this.hashAlgorithm.equals(other.hashAlgorithm) &&
                    Arrays.equals(this.issuerNameHash, other.issuerNameHash) &&
                    Arrays.equals(this.issuerKeyHash, other.issuerKeyHash) &&
                    this.serialNumber.equals(other.serialNumber)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return A string representation of this object.
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("0x");
        // Only the serial is shown, in hex; example: serial 255 prints as 0xff.
        builder.append(this.serialNumber.toString(16));

        return builder.toString();
    }

}
