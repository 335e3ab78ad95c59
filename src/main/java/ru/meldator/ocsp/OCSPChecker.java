/*
 * Checks the revocation status of each certificate in a PKIX path over OCSP, as a path checker
 * that runs only in reverse order. The validator calls init, then check once per certificate. Each
 * certificate that passes is kept in previous so the next call can use it as the issuer; the first
 * certificate looks up its issuer among the trust anchors. For each certificate the checker picks
 * a responder URI and sends a request, built from a CertId and an optional random nonce, through
 * OCSPClient. It then checks the response status, times, nonce, signer authority and signature
 * before reading the single status for that CertId.
 */
package ru.meldator.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AuthorityInfoAccess;
import ru.meldator.asn1.x509.AuthorityKeyIdentifier;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.asn1.x509.SubjectKeyIdentifier;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;
import ru.meldator.ocsp.http.HttpProvider;
import ru.meldator.ocsp.http.HttpURLConnectionProvider;
import ru.meldator.oid.PKIXObjectIdentifiers;

@ExcludeObfuscation
public class OCSPChecker extends PKIXCertPathChecker {

    /**
     * Extension OIDs reported through getSupportedExtensions, namely authority information access
     * and OCSP no-check. The set is unmodifiable, so callers cannot change what every instance
     * reports.
     */
    private static final Set<String> supportedExtensions;

    static {
        Set<String> set = new HashSet<String>();
        set.add(PKIXObjectIdentifiers.id_pe_authorityInfoAccess.toString());
        set.add(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.toString());
        supportedExtensions = Collections.unmodifiableSet(set);
    }

    /**
     * Static, so every checker draws its nonce bytes from this one generator.
     */
    private static final SecureRandom randomNonce = new SecureRandom();

    private final PKIXParameters parameters;

    /**
     * When true, any certificate whose basic constraints mark it as a CA is accepted without an
     * OCSP query.
     */
    private final boolean allowAnyCA;

    /**
     * Number of random nonce bytes to send; zero sends no nonce extension, and the constructor
     * rejects negative values.
     */
    private final int nonceLength;

    private final OCSPClient client;

    /**
     * Per-issuer responder overrides, created on the first set. The map is keyed by the issuer
     * certificate, so X509Certificate.equals decides a match, and it is consulted only when an
     * issuer was found.
     */
    private Map<X509Certificate, URI> caResponderLocations;

    /**
     * Last fallback responder, used when neither an override nor the certificate's authority
     * information access gives a URI; null leaves no fallback.
     */
    private URI defaultResponderLocation;

    /**
     * Allowed clock skew in milliseconds for every time comparison; it starts at zero, so
     * comparisons are exact until it is set.
     */
    private long timeTolerance;

    /**
     * Certificate that passed the preceding check call, reset by init; in reverse order it is the
     * issuer of the certificate now being checked.
     */
    private X509Certificate previous;

    public OCSPChecker(PKIXParameters parameters) {
        // Defaults: CA certificates are checked too, no nonce is sent, and requests go through
        // HttpURLConnectionProvider.
        this(parameters, false, 0, new HttpURLConnectionProvider());
    }

    public OCSPChecker(PKIXParameters parameters, boolean allowAnyCA, int nonceLength, HttpProvider provider) {

        // Component verification runs before the argument checks, so a failed verification throws
        // JCryptoSignatureException even when the arguments are valid. Both a state other than OK
        // and a VerificationException become that exception. The step is skipped once isVerified
        // reports the component as verified.
        if (!VerificationProvider.isVerified("jcrypto-ocsp")) {

            // verify the jcrypto-ocsp application
            try {
                VerificationState verified = VerificationProvider.verify("jcrypto-ocsp");
                if (verified != VerificationState.OK) {
                    throw new JCryptoSignatureException("Verification failed");
                }
            } catch (VerificationException e) {
                throw new JCryptoSignatureException(e.getMessage(), e);
            }
        }

        if (parameters == null) {
            throw new IllegalArgumentException("{parameters} is null");
        }
        if (nonceLength < 0) {
            throw new IllegalArgumentException("{nonceLength} is negative");
        }
        if (provider == null) {
            throw new IllegalArgumentException("{provider} is null");
        }

        this.parameters = parameters;
        this.allowAnyCA = allowAnyCA;
        this.nonceLength = nonceLength;
        this.client = new OCSPClient(provider);
    }

    /**
     * Matches by certificate equality against the trust anchors; anchors given only as a name and
     * key never match, and a null certificate returns false.
     */
    private boolean isTrusted(X509Certificate certificate) {
        if (certificate == null) {
            return false;
        }
        for (TrustAnchor anchor : parameters.getTrustAnchors()) {
            if (certificate.equals(anchor.getTrustedCert())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every trust anchor certificate that matches the subject and subject key identifier,
     * with a null criterion matching anything; at least one criterion must be given. Anchors
     * without a certificate are skipped, and so are anchors lacking a subject key identifier when
     * an identifier is given. An empty list means no match, and callers treat more than one match
     * as ambiguous.
     */
    private List<X509Certificate> getTrusted(X500Principal subject, byte[] identifier) throws IOException {

        if (subject == null && identifier == null) {
            throw new IllegalArgumentException("{principal} and {keyIdentifier} are null");
        }

        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (TrustAnchor anchor : parameters.getTrustAnchors()) {

            X509Certificate certificate = anchor.getTrustedCert();
            if (certificate == null) {
                continue;
            }
            if (subject != null && !subject.equals(certificate.getSubjectX500Principal())) {
                continue;
            }
            if (identifier != null) {
                byte[] keyId = certificate.getExtensionValue(PKIXObjectIdentifiers.id_ce_subjectKeyIdentifier.toString());
                if (keyId == null) {
                    continue;
                }
                // The extension value is decoded as a SubjectKeyIdentifier, and its key bytes are
                // compared in full with Arrays.equals.
                if (!Arrays.equals(identifier, Asn1.decode(keyId, SubjectKeyIdentifier.class).getKeyIdentifier())) {
                    continue;
                }
            }
            certificates.add(certificate);
        }

        return certificates;
    }

    /**
     * Searches every CertStore of the parameters with one selector built from the same criteria; a
     * null subject on X509CertSelector matches any subject.
     */
    private List<X509Certificate> getUntrusted(X500Principal subject, byte[] identifier) throws IOException {

        if (subject == null && identifier == null) {
            throw new IllegalArgumentException("{principal} and {keyIdentifier} are null");
        }

        List<X509Certificate> certificates = new ArrayList<X509Certificate>();

        X509CertSelector selector = new X509CertSelector();
        selector.setSubject(subject);
        if (identifier != null) {
            // the selector compares the DER encoded KeyIdentifier
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            Asn1Writer writer = new Asn1Writer(encoded);
            writer.writeOctetString(Asn1Tags.OCTET_STRING_TAG, identifier);
            writer.close();
            selector.setSubjectKeyIdentifier(encoded.toByteArray());
        }

        for (CertStore certStore : parameters.getCertStores()) {

            Collection<? extends Certificate> collection;
            try {
                collection = certStore.getCertificates(selector);
            } catch (CertStoreException e) {
                collection = Collections.emptyList();
            }

            for (Certificate certificate : collection) {
                // The cast holds because an X509CertSelector only matches X509Certificate
                // instances.
                certificates.add((X509Certificate)certificate);
            }
        }

        return certificates;
    }

    /**
     * Trust anchor matches come first, then cert store matches. The same precondition applies: a
     * null subject together with a null identifier throws IllegalArgumentException.
     */
    private List<X509Certificate> getAny(X500Principal subject, byte[] identifier) throws IOException {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        certificates.addAll(getTrusted(subject, identifier));
        certificates.addAll(getUntrusted(subject, identifier));
        return certificates;
    }

    /**
     * Returns null when no override map exists yet or the CA has no entry; a null CA is rejected
     * rather than looked up.
     */
    public URI getCAResponderLocation(X509Certificate ca) {
        if (ca == null) {
            throw new IllegalArgumentException("{ca} is null");
        }
        if (caResponderLocations == null) {
            return null;
        }
        return caResponderLocations.get(ca);
    }

    /**
     * A null location removes the CA's override rather than storing null, so later lookups fall
     * through to authority information access.
     */
    public void setCAResponderLocation(X509Certificate ca, URI caResponderLocation) {

        if (ca == null) {
            throw new IllegalArgumentException("{ca} is null");
        }

        if (caResponderLocations == null) {
            caResponderLocations = new HashMap<X509Certificate, URI>();
        }
        if (caResponderLocation == null) {
            caResponderLocations.remove(ca);
        } else {
            caResponderLocations.put(ca, caResponderLocation);
        }
    }

    public URI getDefaultResponderLocation() {
        return defaultResponderLocation;
    }

    public void setDefaultResponderLocation(URI defaultResponderLocation) {
        this.defaultResponderLocation = defaultResponderLocation;
    }

    /**
     * Decodes the authority information access value and returns the location of the first access
     * description whose method is id-ad-ocsp; later OCSP entries are ignored. A null value or no
     * OCSP entry yields null. An OCSP entry whose location is not a URI throws Asn1Exception.
     */
    private URI getResponderUri(byte[] authorityInfoAccessValue) throws IOException {

        if (authorityInfoAccessValue == null) {
            return null;
        }

        AuthorityInfoAccess accessInfo = Asn1.decode(
                authorityInfoAccessValue,
                AuthorityInfoAccess.class
        );

        for (AuthorityInfoAccess.AccessDescription description : accessInfo.getAccessDescriptions()) {
            if (PKIXObjectIdentifiers.id_ad_ocsp.equals(description.getMethod())) {
                URI uri = description.getLocation().getURI();
                if (uri == null) {
                    throw new Asn1Exception("expected GeneralName/CHOICE/uniformResourceIdentifier as the value of the id-pe-authorityInfoAccess/AccessDescription/accessLocation");
                }
                return uri;
            }
        }

        return null;
    }

    public long getTimeTolerance() {
        return timeTolerance;
    }

    /**
     * Negative tolerances are rejected so the window from -timeTolerance to timeTolerance never
     * inverts.
     */
    public void setTimeTolerance(long timeTolerance) {
        if (timeTolerance < 0) {
            throw new IllegalArgumentException("{timeTolerance} is negative");
        }
        this.timeTolerance = timeTolerance;
    }

    /**
     * Returns the sign of time minus testTime, counting any difference inside the tolerance as
     * equal. With a tolerance of 1000 and time 5000, a testTime of 5800 gives a delta of -800,
     * which becomes 0; a testTime of 6500 gives -1500 and returns -1. Negative inputs throw
     * IllegalArgumentException, which check(Certificate) wraps.
     */
    private int compareTimeUsingTolerance(long time, long testTime) {

        if (time < 0 || testTime < 0) {
            throw new IllegalArgumentException("negative value as a number of milliseconds is not supported");
        }

        long delta = time - testTime;
        if (-timeTolerance <= delta && delta <= timeTolerance) {
            delta = 0;
        }

        if (delta < 0) {
            return -1;
        } else if (delta == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        if (forward) {
            throw new CertPathValidatorException("forward checking is not supported");
        }
        // Clearing previous makes the first certificate of each path look up its issuer among the
        // trust anchors instead of reusing one from an earlier run.
        previous = null;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return supportedExtensions;
    }

    @Override
    public void check(Certificate certificate, Collection<String> unresolvedCriticalExtensions) throws CertPathValidatorException {

        X509Certificate x509Certificate = (X509Certificate)certificate;
        // IllegalArgumentException, IllegalStateException and IOException from the private check,
        // for example from decoding or the HTTP exchange, are wrapped because this method may only
        // throw CertPathValidatorException.
        try {
            check(x509Certificate);
        } catch (IllegalArgumentException e) {
            throw new CertPathValidatorException(e);
        } catch (IllegalStateException e) {
            throw new CertPathValidatorException(e);
        } catch (IOException e) {
            throw new CertPathValidatorException(e);
        }
        // Recorded only after the check passes; the next call treats it as the issuer of the next
        // certificate.
        previous = x509Certificate;
    }

    /**
     * Runs the OCSP check for one certificate. The early returns below skip the query for trust
     * anchors, for CA certificates when allowAnyCA is set, and for certificates carrying the OCSP
     * no-check extension.
     */
    private void check(X509Certificate certificate) throws CertPathValidatorException, IOException {

        if (isTrusted(certificate)) {
            return;
        }

        // getBasicConstraints returns -1 for a non-CA certificate, so any other value marks a CA.
        if (allowAnyCA && certificate.getBasicConstraints() != -1) {
            return;
        }

        // Only the presence of the extension matters; its value is not decoded.
        byte[] value = certificate.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.toString());
        if (value != null) {
            return;
        }

        X509Certificate issuer = previous;
        // For the first certificate, the issuer is sought among trust anchors by issuer name, and
        // also by key identifier when the authority key identifier carries one. No match leaves
        // issuer null, and several matches abort.
        if (issuer == null) {

            byte[] keyid = null;

            value = certificate.getExtensionValue(PKIXObjectIdentifiers.id_ce_authorityKeyIdentifier.toString());
            if (value != null) {
                AuthorityKeyIdentifier authorityKeyId = Asn1.decode(
                        value,
                        AuthorityKeyIdentifier.class
                );
                keyid = authorityKeyId.getKeyIdentifier();
            }

            List<X509Certificate> certificates = getTrusted(certificate.getIssuerX500Principal(), keyid);
            if (certificates.size() == 1) {
                issuer = certificates.get(0);
            } else if (certificates.size() > 1) {
                throw new CertPathValidatorException("more than one trust anchor with the same subject name and key identifier, unable to decide on the issuer of the certificate");
            }
        }

        if (issuer != null) {
            try {
                // Verifying the signature confirms that the chosen issuer really signed the
                // certificate; a failure here is reported as failing to locate the issuer.
                certificate.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertPathValidatorException("failed to locate the issuer of the certificate", e);
            }
        }

        // Responders are tried in this order: the override for the issuer, the OCSP URI from the
        // certificate's authority information access, then the default location. If none is found,
        // the check fails.
        URI responderLocation = issuer == null ? null : getCAResponderLocation(issuer);
        if (responderLocation == null) {
            value = certificate.getExtensionValue(PKIXObjectIdentifiers.id_pe_authorityInfoAccess.toString());
            responderLocation = getResponderUri(value);
        }
        if (responderLocation == null)  {
            responderLocation = defaultResponderLocation;
        }
        if (responderLocation == null) {
            throw new CertPathValidatorException("unable to find the location of the OCSP responder");
        }

        OCSPRequest request = new OCSPRequest();
        // Without a known issuer, CertId is built from the certificate alone; the same object is
        // later the key for finding the matching single response.
        CertId certId = (issuer == null) ? new CertId(certificate) : new CertId(certificate, issuer);
        request.addRequest(certId);

        Extension nonce = null;
        // With nonceLength 16, for example, 16 fresh random bytes are sent as the nonce extension
        // value.
        if (nonceLength > 0) {

            byte[] nonceBytes = new byte[nonceLength];
            randomNonce.nextBytes(nonceBytes);

            nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceBytes);
            request.addExtension(nonce);
        }

        OCSPResponse response = client.request(responderLocation, request);
        // Any response status other than SUCCESSFUL ends the check before the basic response is
        // read.
        if (response.getStatus() != OCSPResponseStatus.SUCCESSFUL) {
            throw new CertPathValidatorException(String.format("OCSP response status: %s", response.getStatus()));
        }

        Date validDate = parameters.getDate();
        // Every time check uses the validation date from the parameters, or the current time when
        // none is set.
        long validTime = validDate == null ? System.currentTimeMillis() : validDate.getTime();

        OCSPBasicResponse basicResponse = response.getBasicResponse();
        // A producedAt later than the validation time by more than the tolerance is rejected.
        if (compareTimeUsingTolerance(validTime, basicResponse.getProducedAt()) < 0) {
            throw new CertPathValidatorException("OCSP response produced in the future");
        }

        Extension responseNonce = basicResponse.getExtensions().get(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // The nonces are compared only when one was sent and the response carries one.
        if (nonce != null && responseNonce != null && !nonce.equals(responseNonce)) {
            throw new CertPathValidatorException("OCSP response nonce and OCSP request nonce are not the same");
        }

        X509Certificate verifier = null;

        // The first certificate embedded in the response is taken as the signer. Otherwise the
        // signer is looked up by responder name or key hash among trust anchors and cert stores,
        // and exactly one match is required. If both are null, getTrusted throws
        // IllegalArgumentException, which check(Certificate) wraps.
        if (!basicResponse.getCertificates().isEmpty()) {
            verifier = basicResponse.getCertificates().get(0);
        }
        if (verifier == null) {
            List<X509Certificate> certificates = getAny(basicResponse.getResponderName(), basicResponse.getResponderKeyHash());
            if (certificates.size() == 1) {
                verifier = certificates.get(0);
            } else if (certificates.size() > 1) {
                throw new CertPathValidatorException("more than one certificate with the same subject name and key identifier, unable to decide on the certificate used to sign the response");
            }
        }

        if (verifier == null) {
            throw new CertPathValidatorException("failed to locate the certificate used to sign the response");
        }
        // A signer that is the certificate's issuer or a trust anchor is accepted as is. Any other
        // signer must be valid at the validation time, carry the OCSP signing extended key usage
        // and be signed by the issuer.
        if (!verifier.equals(issuer) && !isTrusted(verifier)) {

            try {

                verifier.checkValidity(new Date(validTime));

                // getExtendedKeyUsage returns null when the extension is absent, and that is
                // treated like a list without OCSP signing.
                List<String> extendedKeyUsage = verifier.getExtendedKeyUsage();
                if (extendedKeyUsage == null || !extendedKeyUsage.contains(PKIXObjectIdentifiers.id_kp_OCSPSigning.toString())) {
                    throw new CertPathValidatorException("OCSP response signed with the certificate which is not authorized to do so");
                }

                X509Certificate signerIssuer = null;
                byte[] keyId = null;

                value = verifier.getExtensionValue(PKIXObjectIdentifiers.id_ce_authorityKeyIdentifier.toString());
                if (value != null) {
                    AuthorityKeyIdentifier authorityKeyId = Asn1.decode(
                            value,
                            AuthorityKeyIdentifier.class
                    );
                    keyId = authorityKeyId.getKeyIdentifier();
                }

                // A known issuer takes precedence over the single result of this lookup, but more
                // than one match still aborts.
                List<X509Certificate> trusted = getTrusted(certificate.getIssuerX500Principal(), keyId);
                if (trusted.size() == 1) {
                    signerIssuer = trusted.get(0);
                } else if (trusted.size() > 1) {
                    throw new CertPathValidatorException("more than one trust anchor with the same subject name and key identifier, unable to decide on the issuer of the certificate used to sign the response");
                }

                if (issuer != null) {
                    signerIssuer = issuer;
                }
                if (signerIssuer == null) {
                    throw new CertPathValidatorException("failed to locate the issuer of the certificate used to sign the response");
                }

                verifier.verify(signerIssuer.getPublicKey());

            } catch (CertPathValidatorException e) {
                throw e;
            } catch (GeneralSecurityException e) {
                throw new CertPathValidatorException("failed to validate the certificate used to sign the response", e);
            }
        }

        try {
            // The response signature must verify with the signer's public key; a false result and
            // any algorithm, key or signature error all reject the response.
            if (!basicResponse.verify(verifier.getPublicKey())) {
                throw new CertPathValidatorException("OCSP response signature verification failed");
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | InvalidKeyException | SignatureException e) {
            throw new CertPathValidatorException(e);
        }

        // The lookup needs the CertId in the response to equal the one sent, so a response for any
        // other CertId finds nothing.
        OCSPSingleResponse singleResponse = basicResponse.getResponses().get(certId);
        if (singleResponse == null) {
            throw new CertPathValidatorException("OCSP response does not contain a response for the certificate supplied in the OCSP request");
        }

        switch (singleResponse.getStatus()) {

            case GOOD:

                // A GOOD status must not come from the future beyond the tolerance, and must not
                // be past nextUpdate.
                long thisUpdate = singleResponse.getThisUpdate();
                if (compareTimeUsingTolerance(validTime, thisUpdate) < 0) {
                    throw new CertPathValidatorException("OCSP response contains certificate revocation status produced in the future");
                }

                long nextUpdate = singleResponse.getNextUpdate();
                // OCSPSingleResponse stores nextUpdate equal to thisUpdate when the field is
                // absent, so equal values skip the staleness test. With a tolerance of 5000 and a
                // validation time of 100000, a nextUpdate of 96000 gives a delta of 4000, which
                // falls inside the window and passes; a nextUpdate of 90000 gives 10000 and is
                // stale.
                if (nextUpdate != thisUpdate && compareTimeUsingTolerance(validTime, nextUpdate) > 0) {
                    throw new CertPathValidatorException("OCSP response contains stale certificate revocation status");
                }

                break;

            case REVOKED:
                // Locale.ENGLISH keeps the %tc date text independent of the default locale; %tc
                // reads the long revocation time as milliseconds since the epoch.
                throw new CertPathValidatorException(String.format(Locale.ENGLISH,
                        "certificate has been revoked, date: %tc, reason: %s",
                        singleResponse.getRevocationTime(),
                        singleResponse.getRevocationReason()
                ));

            case UNKNOWN:
                throw new CertPathValidatorException("certificate revocation status is unknown");

            default:
                // Reached only if Status gains a value that is not handled above.
                throw new AssertionError(singleResponse.getStatus());
        }
    }

    /**
     * super.clone copies fields shallowly, so parameters and client are shared between checkers.
     * The override map is copied, so setCAResponderLocation on one checker does not change the
     * other.
     */
    @Override
    public OCSPChecker clone() {
        OCSPChecker checker = (OCSPChecker)super.clone();
        if (caResponderLocations != null) {
            checker.caResponderLocations = (Map<X509Certificate, URI>)(((HashMap<X509Certificate, URI>)caResponderLocations).clone());
        }
        return checker;
    }
}
