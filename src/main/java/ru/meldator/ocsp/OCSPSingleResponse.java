/*
 * Parses one SingleResponse entry of an OCSP basic response into an immutable value: the CertId,
 * the certificate status with revocation time and reason, thisUpdate, nextUpdate and extensions.
 * The package-private constructor reads the fields in order from a SEQUENCE via Asn1Reader. It
 * fills fixed values for absent optional parts, so no field is left null. OCSPChecker reads the
 * status and times to accept or reject a certificate.
 */
package ru.meldator.ocsp;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.x509.CRLReason;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.oid.ObjectIdentifier;

public final class OCSPSingleResponse {

    private final CertId certId;

    private final Status status;

    private final long revocationTime;

    private final CRLReason revocationReason;

    private final long thisUpdate;

    private final long nextUpdate;

    private final Map<ObjectIdentifier, Extension> extensions;

    /**
     * Consumes one SEQUENCE from the reader; a null reader throws IllegalArgumentException, and a
     * missing certStatus throws Asn1Exception.
     */
    OCSPSingleResponse(Asn1Reader reader) throws IOException {

        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }

        Asn1Reader response = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);

        this.certId = new CertId(response);

        // certStatus is a choice told apart by context tag. Tags 0 (good) and 2 (unknown) carry
        // NULL, so revocationTime and revocationReason are set to 0 and UNSPECIFIED. Tag 1
        // (revoked) carries a time and an optional reason.
        if (response.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
            status = Status.GOOD;
            response.readNull();
            revocationTime = 0;
            revocationReason = CRLReason.UNSPECIFIED;
        } else if (response.hasNext(Asn1Tag.Type.CONTEXT, 1)) {
            status = Status.REVOKED;
            Asn1Reader sub = response.readConstructed();
            revocationTime = sub.readGeneralizedTime(Asn1Tags.GENERALIZED_TIME_TAG);
            // A revoked entry without a reason reports UNSPECIFIED.
            if (sub.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
                revocationReason = CRLReason.decode(sub.readConstructed(1).readInteger(Asn1Tags.ENUMERATED_TAG));
            } else {
                revocationReason = CRLReason.UNSPECIFIED;
            }
            sub.close();
        } else if (response.hasNext(Asn1Tag.Type.CONTEXT, 2)) {
            status = Status.UNKNOWN;
            response.readNull();
            revocationTime = 0;
            revocationReason = CRLReason.UNSPECIFIED;
        } else {
            throw new Asn1Exception("expected certStatus field");
        }

        thisUpdate = response.readGeneralizedTime(Asn1Tags.GENERALIZED_TIME_TAG);

        if (response.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
            Asn1Reader sub = response.readConstructed(1);
            nextUpdate = sub.readGeneralizedTime(Asn1Tags.GENERALIZED_TIME_TAG);
        } else {
            // An absent nextUpdate is stored as thisUpdate; OCSPChecker treats equal values as no
            // nextUpdate and skips its staleness test.
            nextUpdate = thisUpdate;
        }

        if (response.hasNext(Asn1Tag.Type.CONTEXT, 1)) {
            Asn1Reader sub = response.readConstructed(1).readConstructed();
            // LinkedHashMap keeps the encoded order for toString, and a repeated identifier
            // rejects the whole response with Asn1Exception.
            Map<ObjectIdentifier, Extension> extensions = new LinkedHashMap<ObjectIdentifier, Extension>();
            while (sub.hasNext(Asn1Tags.SEQUENCE_TAG)) {
                Extension extension = new Extension(sub);
                if (extensions.put(extension.getIdentifier(), extension) != null) {
                    throw new Asn1Exception(String.format(
                            "response contains more than one instance of the single extension with %s identifier",
                            extension.getIdentifier()
                    ));
                }
            }
            this.extensions = Collections.unmodifiableMap(extensions);
            sub.close();
        } else {
            // Without extensions the field is an empty immutable map, so toString never sees null.
            extensions = Collections.emptyMap();
        }

        response.close();
    }

    public final CertId getCertId() {
        return certId;
    }

    public final Status getStatus() {
        return status;
    }

    public final long getRevocationTime() {
        return revocationTime;
    }

    public final CRLReason getRevocationReason() {
        return revocationReason;
    }

    public final long getThisUpdate() {
        return thisUpdate;
    }

    public final long getNextUpdate() {
        return nextUpdate;
    }

    @Override
    public final String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("OCSPSingleResponse[");

        sb.append("certificate=").append(certId);
        sb.append(',');
        sb.append("status=").append(status);
        // Revocation fields are printed only for REVOKED, since other statuses hold 0 and
        // UNSPECIFIED there.
        if (status == Status.REVOKED) {
            sb.append(',');
            sb.append("revocationTime=").append(revocationTime);
            sb.append(',');
            sb.append("revocationReason=").append(revocationReason);
        }
        sb.append(',');
        sb.append("thisUpdate=").append(thisUpdate);
        sb.append(',');
        sb.append("nextUpdate=").append(nextUpdate);
        sb.append(',');
        sb.append("extensions=").append(extensions.values());

        sb.append(']');

        return sb.toString();
    }

    /**
     * Certificate statuses matching the three certStatus choices; OCSPChecker accepts only GOOD.
     */
    @ExcludeObfuscation
    public enum Status {

        GOOD,

        REVOKED,

        UNKNOWN
    }
}
