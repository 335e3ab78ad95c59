/*
 * Unit tests for the OCSP client classes. They build requests from CertId values and a nonce
 * extension, send them through OCSPClient to a TestPki responder, and read the basic response's
 * statuses, signature, extensions and certificates. A CA and a responder are created once, and
 * each test issues its own certificates and sets their statuses in the responder's map. Further
 * tests use hand-made bytes to check that altered signed data fails verification, that a response
 * with only a status still parses, and that an empty request or a closed port is refused.
 */
package ocsptest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.CRLReason;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.ocsp.CertId;
import ru.meldator.ocsp.OCSPBasicResponse;
import ru.meldator.ocsp.OCSPClient;
import ru.meldator.ocsp.OCSPObjectIdentifiers;
import ru.meldator.ocsp.OCSPRequest;
import ru.meldator.ocsp.OCSPResponse;
import ru.meldator.ocsp.OCSPResponseStatus;
import ru.meldator.ocsp.OCSPSingleResponse;

class OCSPClientTest {

    private static KeyPair caKey;
    private static X509Certificate ca;
    private static KeyPair responderKey;
    private static TestPki.Responder responder;

    @BeforeAll
    static void start() throws Exception {
        caKey = TestPki.keyPair();
        ca = TestPki.certificate("CA", caKey, null, null, true, null);
        responderKey = TestPki.keyPair();
        X509Certificate signer = TestPki.certificate("Responder", responderKey, ca, caKey, false, null, KeyPurposeId.id_kp_OCSPSigning);
        responder = new TestPki.Responder(signer, responderKey);
    }

    @AfterAll
    static void stop() {
        responder.close();
    }

    /**
     * Issued by the shared CA with no OCSP location; the tests pass the responder URI to the
     * client directly.
     */
    private static X509Certificate issue(String name) throws Exception {
        return TestPki.certificate(name, TestPki.keyPair(), ca, caKey, false, null);
    }

    @Test
    void asksTheResponderWithANonce() throws Exception {
        X509Certificate good = issue("good");
        responder.statuses.put(good.getSerialNumber(), CertificateStatus.GOOD);
        OCSPRequest request = new OCSPRequest();
        CertId certId = new CertId(good, ca);
        request.addRequest(certId);
        // Eight bytes chosen by the test; the assertion below expects the response to carry an
        // equal extension.
        Extension nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        request.addExtension(nonce);

        OCSPResponse response = new OCSPClient().request(responder.uri(), request);

        assertEquals(OCSPResponseStatus.SUCCESSFUL, response.getStatus());
        OCSPBasicResponse basic = response.getBasicResponse();
        // Checking both the right and the wrong key shows that verify depends on the key and does
        // not simply return true.
        assertTrue(basic.verify(responderKey.getPublic()));
        assertFalse(basic.verify(caKey.getPublic()));
        // The status is looked up with the same CertId that went into the request, so the parsed
        // response's CertId must be equal to it.
        assertEquals(OCSPSingleResponse.Status.GOOD, basic.getResponses().get(certId).getStatus());
        assertEquals(nonce, basic.getExtensions().get(OCSPObjectIdentifiers.id_pkix_ocsp_nonce));
        assertEquals(responder.signer, basic.getCertificates().get(0));
    }

    @Test
    void readsRevokedWithReasonAndUnknown() throws Exception {
        // Truncated to whole seconds and moved back one day, so the exact comparison of
        // milliseconds below can hold even if the time travels only to the second.
        Date revocationTime = new Date(System.currentTimeMillis() / 1000 * 1000 - 86400000L);
        X509Certificate revoked = issue("revoked");
        responder.statuses.put(revoked.getSerialNumber(), new RevokedStatus(revocationTime, org.bouncycastle.asn1.x509.CRLReason.keyCompromise));
        X509Certificate stranger = issue("stranger");
        OCSPRequest request = new OCSPRequest();
        // from the certificate alone, through its authority key identifier
        CertId revokedId = new CertId(revoked);
        // stranger gets no status at the responder, so its answer is expected to be UNKNOWN.
        CertId strangerId = new CertId(stranger, ca);
        request.addRequest(revokedId);
        request.addRequest(strangerId);

        OCSPBasicResponse basic = new OCSPClient().request(responder.uri(), request).getBasicResponse();

        OCSPSingleResponse single = basic.getResponses().get(revokedId);
        assertEquals(OCSPSingleResponse.Status.REVOKED, single.getStatus());
        assertEquals(revocationTime.getTime(), single.getRevocationTime());
        assertEquals(CRLReason.KEY_COMPROMISE, single.getRevocationReason());
        assertEquals(OCSPSingleResponse.Status.UNKNOWN, basic.getResponses().get(strangerId).getStatus());
    }

    @Test
    void verifiesTheResponseDataAsReceived() throws Exception {
        OCSPRequest request = new OCSPRequest();
        request.addRequest(new CertId(responder.signer, ca));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Asn1Writer writer = new Asn1Writer(out);
        request.write(writer);
        writer.close();
        // The answer is taken as raw bytes rather than through OCSPClient, so it can be changed
        // before it is parsed.
        byte[] response = responder.answer(out.toByteArray());

        // the last digit of producedAt, the first GeneralizedTime
        int digit = 0;
        // Scans for the first byte pair 0x18 0x0f, and then steps 15 bytes further to reach the
        // byte named in the comment above.
        while (response[digit] != 0x18 || response[digit + 1] != 0x0f) {
            digit++;
        }
        digit += 15;
        // Changes that byte to a different digit: a 9 becomes 8, and anything else goes up by one,
        // so 3 becomes 4.
        response[digit] = (byte)(response[digit] == '9' ? '8' : response[digit] + 1);

        OCSPBasicResponse basic = new OCSPResponse(new Asn1Reader(new ByteArrayInputStream(response))).getBasicResponse();
        // Parsing still succeeds, but because signed data was changed after signing, the signature
        // must no longer verify.
        assertFalse(basic.verify(responderKey.getPublic()));
    }

    @Test
    void readsAStatusWithoutResponseBytes() throws Exception {
        // A response holding only a status, which the assertions expect to be TRY_LATER with no
        // basic response.
        byte[] tryLater = {0x30, 0x03, 0x0a, 0x01, 0x03};
        OCSPResponse response = new OCSPResponse(new Asn1Reader(new ByteArrayInputStream(tryLater)));
        assertEquals(OCSPResponseStatus.TRY_LATER, response.getStatus());
        assertNull(response.getBasicResponse());
    }

    @Test
    void refusesAnEmptyRequestAndAnAbsentResponder() throws Exception {
        // An OCSPRequest with no CertId added is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new OCSPClient().request(responder.uri(), new OCSPRequest()));

        int port;
        // Port 0 asks the system for a free port, and the socket is closed at once, so nothing
        // listens there and the request must fail with IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        OCSPRequest request = new OCSPRequest();
        request.addRequest(new CertId(responder.signer, ca));
        assertThrows(IOException.class, () -> new OCSPClient().request(URI.create("http://127.0.0.1:" + port + "/"), request));
    }
}
