/*
 * Integration tests that run OCSPChecker as a PKIX certificate path checker against responders
 * from TestPki, comparing the validator's exception message. A CA and a responder certificate with
 * the OCSP signing key purpose are created once before all tests. Each test issues its own
 * certificates, puts their statuses in a responder's statuses map, and validates a path. Fresh
 * PKIXParameters and a fresh checker are built for every validation. The last test loads the
 * checker from unsigned classes and from a tampered copy of the jar, and expects the constructor
 * to refuse both.
 */
package ocsptest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.ocsp.OCSPChecker;
import ru.meldator.ocsp.http.HttpURLConnectionProvider;

/**
 * Runs against the signed jar (failsafe), outside its packages.
 */
class OCSPCheckerIT {

    private static KeyPair caKey;
    private static X509Certificate ca;
    private static KeyPair signerKey;
    private static X509Certificate signer;
    /**
     * The shared responder signs with signer. Tests only add to its statuses map, and it is closed
     * once after all tests.
     */
    private static TestPki.Responder responder;

    @BeforeAll
    static void start() throws Exception {
        caKey = TestPki.keyPair();
        ca = TestPki.certificate("CA", caKey, null, null, true, null);
        signerKey = TestPki.keyPair();
        // Issued by the CA with the OCSP signing key purpose. The Foreign certificate in
        // refusesAnUnauthorisedSignerAndAForeignNonce differs only by lacking it, and is refused.
        signer = TestPki.certificate("Responder", signerKey, ca, caKey, false, null, KeyPurposeId.id_kp_OCSPSigning);
        responder = new TestPki.Responder(signer, signerKey);
    }

    @AfterAll
    static void stop() {
        responder.close();
    }

    /**
     * Revocation is turned off so the built-in PKIX revocation check does not run and only
     * OCSPChecker decides status. A new object is needed per call because validate adds a checker
     * to it, and a reused one would keep earlier checkers.
     */
    private static PKIXParameters parameters() throws Exception {
        PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(ca, null)));
        parameters.setRevocationEnabled(false);
        return parameters;
    }

    /** A certificate of the CA without an OCSP location, known to the responders as good. */
    private static X509Certificate good(TestPki.Responder... responders) throws Exception {
        X509Certificate certificate = TestPki.certificate("Good", TestPki.keyPair(), ca, caKey, false, null);
        // Registers GOOD with every responder passed in, so a test can point the checker at any of
        // them.
        for (TestPki.Responder one : responders) {
            one.statuses.put(certificate.getSerialNumber(), CertificateStatus.GOOD);
        }
        return certificate;
    }

    /**
     * Returns the text valid, or the CertPathValidatorException message, so tests can assert on
     * exact wording. It adds checker to parameters, so each call needs fresh parameters.
     */
    private static String validate(PKIXParameters parameters, OCSPChecker checker, X509Certificate... chain) throws Exception {
        parameters.addCertPathChecker(checker);
        try {
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
            return "valid";
        } catch (CertPathValidatorException e) {
            return e.getMessage();
        }
    }

    @Test
    void checksEachCertificateOfAChain() throws Exception {
        KeyPair interKey = TestPki.keyPair();
        // The intermediate names the shared responder as its OCSP location, while the leaf names
        // interResponder, so each certificate of the chain is asked at a different place.
        X509Certificate inter = TestPki.certificate("Intermediate", interKey, ca, caKey, true, responder.uri());
        // the intermediate signs the responses on its own certificates
        try (TestPki.Responder interResponder = new TestPki.Responder(inter, interKey)) {
            X509Certificate leaf = TestPki.certificate("Leaf", TestPki.keyPair(), inter, interKey, false, interResponder.uri());
            interResponder.statuses.put(leaf.getSerialNumber(), CertificateStatus.GOOD);
            responder.statuses.put(inter.getSerialNumber(), CertificateStatus.GOOD);

            PKIXParameters parameters = parameters();
            assertEquals("valid", validate(parameters, new OCSPChecker(parameters), leaf, inter));

            // The intermediate is now revoked while the leaf stays good, so a new validation of
            // the same chain must fail with the intermediate's reason at the end of the message.
            responder.statuses.put(inter.getSerialNumber(), new RevokedStatus(new Date(), CRLReason.cACompromise));
            parameters = parameters();
            assertTrue(validate(parameters, new OCSPChecker(parameters), leaf, inter).endsWith("reason: CA_COMPROMISE"));
        }
    }

    @Test
    void refusesRevokedAndUnknownCertificates() throws Exception {
        X509Certificate revoked = TestPki.certificate("Revoked", TestPki.keyPair(), ca, caKey, false, responder.uri());
        responder.statuses.put(revoked.getSerialNumber(), new RevokedStatus(new Date(), CRLReason.keyCompromise));
        // unknown gets no entry in statuses, so the responder has no status for it and the checker
        // must refuse it as unknown.
        X509Certificate unknown = TestPki.certificate("Unknown", TestPki.keyPair(), ca, caKey, false, responder.uri());

        PKIXParameters parameters = parameters();
        String message = validate(parameters, new OCSPChecker(parameters), revoked);
        assertTrue(message.startsWith("certificate has been revoked, date: "), message);
        assertTrue(message.endsWith(", reason: KEY_COMPROMISE"), message);

        parameters = parameters();
        assertEquals("certificate revocation status is unknown", validate(parameters, new OCSPChecker(parameters), unknown));
    }

    @Test
    void findsTheResponderLocationOrRefuses() throws Exception {
        X509Certificate certificate = good(responder);

        PKIXParameters parameters = parameters();
        // good() puts no OCSP location in the certificate, so the checker refuses until a location
        // is set, either as a default or for the issuing CA.
        assertEquals("unable to find the location of the OCSP responder", validate(parameters, new OCSPChecker(parameters), certificate));

        parameters = parameters();
        OCSPChecker checker = new OCSPChecker(parameters);
        checker.setDefaultResponderLocation(responder.uri());
        assertEquals("valid", validate(parameters, checker, certificate));

        parameters = parameters();
        checker = new OCSPChecker(parameters);
        checker.setCAResponderLocation(ca, responder.uri());
        assertEquals("valid", validate(parameters, checker, certificate));
    }

    @Test
    void refusesAnUnauthorisedSignerAndAForeignNonce() throws Exception {
        KeyPair foreignKey = TestPki.keyPair();
        try (TestPki.Responder foreign = new TestPki.Responder(TestPki.certificate("Foreign", foreignKey, ca, caKey, false, null), foreignKey);
                TestPki.Responder replaying = new TestPki.Responder(signer, signerKey)) {
            X509Certificate certificate = good(foreign, replaying);
            // replaying is given a fixed nonce of its own, so its response nonce differs from the
            // one in the request.
            replaying.nonce = new byte[] {9, 9, 9, 9};

            PKIXParameters parameters = parameters();
            OCSPChecker checker = new OCSPChecker(parameters);
            checker.setDefaultResponderLocation(foreign.uri());
            // Foreign is issued by the CA but without the OCSP signing key purpose, so its
            // signature on the response is not accepted.
            assertEquals("OCSP response signed with the certificate which is not authorized to do so", validate(parameters, checker, certificate));

            parameters = parameters();
            // This checker takes its HTTP transport explicitly; the nonce mismatch is reported all
            // the same.
            checker = new OCSPChecker(parameters, false, 16, new HttpURLConnectionProvider());
            checker.setDefaultResponderLocation(replaying.uri());
            assertEquals("OCSP response nonce and OCSP request nonce are not the same", validate(parameters, checker, certificate));
        }

        // a responder that another trust anchor authorised does not answer for this CA's certificates
        KeyPair otherKey = TestPki.keyPair();
        X509Certificate other = TestPki.certificate("Other CA", otherKey, null, null, true, null);
        KeyPair otherSignerKey = TestPki.keyPair();
        try (TestPki.Responder otherResponder = new TestPki.Responder(TestPki.certificate("Other Responder", otherSignerKey, other, otherKey,
                false, null, KeyPurposeId.id_kp_OCSPSigning), otherSignerKey)) {
            // Both roots are trust anchors, so the refusal cannot come from an untrusted root: the
            // certificate is issued by ca, while the responder's certificate comes from other.
            PKIXParameters parameters = new PKIXParameters(new HashSet<TrustAnchor>(Arrays.asList(new TrustAnchor(ca, null), new TrustAnchor(other, null))));
            parameters.setRevocationEnabled(false);
            OCSPChecker checker = new OCSPChecker(parameters);
            checker.setDefaultResponderLocation(otherResponder.uri());
            assertEquals("failed to validate the certificate used to sign the response", validate(parameters, checker, good(otherResponder)));
        }
    }

    @Test
    void findsASignerNamedByKeyInTheCertStores() throws Exception {
        try (TestPki.Responder byKey = new TestPki.Responder(signer, signerKey)) {
            // With byKey set, the response identifies its signer by key, and the signer
            // certificate is supplied only through the Collection cert store added below.
            byKey.byKey = true;
            X509Certificate certificate = good(byKey);

            PKIXParameters parameters = parameters();
            parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(signer))));
            OCSPChecker checker = new OCSPChecker(parameters);
            checker.setDefaultResponderLocation(byKey.uri());
            assertEquals("valid", validate(parameters, checker, certificate));
        }
    }

    @Test
    void refusesAStaleStatusOutsideTheTolerance() throws Exception {
        try (TestPki.Responder stale = new TestPki.Responder(signer, signerKey)) {
            // A nextUpdate 60000 ms in the past makes the status stale. In the second run, a
            // tolerance of 300000 ms covers that minute, so the same response is accepted.
            stale.nextUpdate = new Date(System.currentTimeMillis() - 60000);
            X509Certificate certificate = good(stale);

            PKIXParameters parameters = parameters();
            OCSPChecker checker = new OCSPChecker(parameters);
            checker.setDefaultResponderLocation(stale.uri());
            assertEquals("OCSP response contains stale certificate revocation status", validate(parameters, checker, certificate));

            parameters = parameters();
            checker = new OCSPChecker(parameters);
            checker.setDefaultResponderLocation(stale.uri());
            checker.setTimeTolerance(300000);
            assertEquals("valid", validate(parameters, checker, certificate));
        }
    }

    @Test
    void refusesCodeOutsideTheIntactSignedJar() throws Exception {
        // The jar that holds the OCSPChecker class used by this test.
        Path jar = Paths.get(OCSPChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path altered = Files.createTempFile("altered", ".jar");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
                ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(altered))) {
            // Copies every entry into a new jar, appending one zero byte to OCSPResponse.class.
            // The signature files are copied unchanged, so that entry no longer matches its
            // recorded digest.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals("ru/meldator/ocsp/OCSPResponse.class")) {
                    data = Arrays.copyOf(data, data.length + 1);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }

        // First the plain classes directory next to the jar, which has no jar manifest and so is
        // never found as a signed jar, then the altered jar. The platform loader as parent keeps
        // this test's own copy of the classes out of reach.
        for (Path code : List.of(jar.resolveSibling("classes"), altered)) {
            try (URLClassLoader loader = new URLClassLoader(new URL[] {code.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
                Constructor<?> constructor = loader.loadClass(OCSPChecker.class.getName()).getConstructor(PKIXParameters.class);
                // Reflection wraps the constructor's exception in InvocationTargetException. The
                // cause is compared by class name because it was loaded by the other loader, so an
                // instanceof check against this test's class would fail.
                InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> constructor.newInstance(parameters()));
                assertEquals("ru.meldator.crypto.inspector.JCryptoSignatureException", e.getCause().getClass().getName(), code.toString());
            }
        }
        Files.delete(altered);
    }
}
