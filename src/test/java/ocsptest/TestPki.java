/*
 * Provides a small test PKI: EC key pairs, X.509 certificates signed by a given issuer key or by
 * their own key, and an OCSP responder served over HTTP on a loopback port. A test usually starts
 * a Responder first, because certificate() can only embed an OCSP location that already exists,
 * such as the responder's uri(). Responder reads its statuses map and its public fields anew on
 * each request, so a test can change them between requests. Every certificate draws its serial
 * number from one shared static counter.
 */
package ocsptest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Certificates and an OCSP responder on 127.0.0.1 for the tests, made with Bouncy Castle.
 */
final class TestPki {

    /**
     * Incremented before use, so the first certificate gets serial 1001 and the next 1002. The
     * counter is static and unsynchronized, and it is shared by every certificate made in the JVM.
     * Distinct serials matter because Responder looks statuses up by serial number alone.
     */
    private static long serial = 1000;

    private TestPki() {
    }

    /**
     * Asks the default provider for an EC key pair on a 256-bit curve, which matches the
     * SHA256withECDSA signatures used below.
     */
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * @param issuer null for a self-signed certificate
     * @param ocspUri the authorityInfoAccess OCSP location, or null
     */
    static X509Certificate certificate(String name, KeyPair key, X509Certificate issuer, KeyPair issuerKey, boolean ca,
            URI ocspUri, KeyPurposeId... usages) throws Exception {
        // The validity runs from one hour before now to one day after now, so a certificate
        // checked right after it is made is within its dates.
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        Date now = new Date();
        // A null issuer makes the issuer name equal the subject name CN=name. Otherwise the issuer
        // certificate's subject name is used.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? new X500Principal("CN=" + name) : issuer.getSubjectX500Principal(),
                BigInteger.valueOf(++serial), new Date(now.getTime() - 3600000L), new Date(now.getTime() + 86400000L),
                new X500Principal("CN=" + name), key.getPublic());
        // Marked critical. With ca false the certificate is an end entity; with ca true it is a CA
        // with no path length limit.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key.getPublic()));
        // The authority key identifier and the signature below both use issuerKey, or the
        // certificate's own key when issuerKey is null. This choice is made apart from the issuer
        // argument.
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                utils.createAuthorityKeyIdentifier((issuerKey == null ? key : issuerKey).getPublic()));
        if (ocspUri != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUri.toString()))));
        }
        // Added only when usages are given. For example, passing KeyPurposeId.id_kp_OCSPSigning
        // adds that one purpose.
        if (usages.length > 0) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usages));
        }
        X509CertificateHolder holder = builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").build((issuerKey == null ? key : issuerKey).getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /**
     * Answers each request with the status set for the serial number (CertificateStatus.GOOD is null; unknown when none is set), echoing the
     * request's CertIDs and nonce, signed by the signer.
     */
    static final class Responder implements AutoCloseable {

        /**
         * A serial mapped to null is answered as good, because CertificateStatus.GOOD is null. A
         * serial with no entry gets UnknownStatus. containsKey keeps these two cases apart.
         */
        final Map<BigInteger, CertificateStatus> statuses = new HashMap<BigInteger, CertificateStatus>();

        X509Certificate signer;

        KeyPair signerKey;

        /** nextUpdate of each status, or null for none */
        Date nextUpdate;

        /** answered in place of the request's nonce, when set */
        byte[] nonce;

        /** names the signer by its key hash, and sends no certificates */
        boolean byKey;

        private final HttpServer server;

        Responder(X509Certificate signer, KeyPair signerKey) throws Exception {
            this.signer = signer;
            this.signerKey = signerKey;
            // Port 0 lets the system choose a free port. With no executor set, requests are
            // handled on the server's own thread.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }

        /**
         * Built from the port actually bound, so it is only known once the server has started.
         */
        URI uri() {
            return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }

        /**
         * Parses the DER request and names the responder either by its subject name or by the
         * SHA-1 hash of its public key.
         */
        byte[] answer(byte[] request) throws Exception {
            OCSPReq req = new OCSPReq(request);
            X509CertificateHolder signerHolder = new JcaX509CertificateHolder(signer);
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(byKey
                    ? new RespID(signerHolder.getSubjectPublicKeyInfo(), new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1))
                    : new RespID(signerHolder.getSubject()));
            Date now = new Date();
            // Adds one single response per request entry. Each echoes the request's CertID, with
            // thisUpdate set to now.
            for (Req one : req.getRequestList()) {
                CertificateStatus status = statuses.containsKey(one.getCertID().getSerialNumber())
                        ? statuses.get(one.getCertID().getSerialNumber()) : new UnknownStatus();
                builder.addResponse(one.getCertID(), status, now, nextUpdate);
            }
            // A nonce is answered only when the request carried one. The nonce field then replaces
            // the request's value; without a request nonce it is ignored.
            Extension requestNonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (requestNonce != null) {
                builder.setResponseExtensions(new Extensions(nonce == null ? requestNonce
                        : new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce))));
            }
            // The signer certificate is attached only when byKey is false. The response is wrapped
            // with status SUCCESSFUL, and producedAt equals thisUpdate.
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder("SHA256withECDSA").build(signerKey.getPrivate()),
                    byKey ? null : new X509CertificateHolder[] {signerHolder}, now)).getEncoded();
        }

        /**
         * Reads the whole body whatever the HTTP method is. An empty body, as a GET sends, fails
         * to parse; the stack trace is then printed and the exchange is closed without a response.
         */
        private void handle(HttpExchange exchange) {
            try {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                byte[] response = answer(body.toByteArray());
                // Sends the exact content length, then writes the response and closes the stream,
                // which ends the exchange.
                exchange.sendResponseHeaders(200, response.length);
                OutputStream out = exchange.getResponseBody();
                out.write(response);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                exchange.close();
            }
        }

        @Override
        public void close() {
            // A delay of zero stops the server at once, without waiting for exchanges still in
            // progress.
            server.stop(0);
        }
    }
}
