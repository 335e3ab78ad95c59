/*
 * Command-line check of a certificate chain against one trust anchor, with an OCSPChecker attached
 * as an extra PKIX path checker. The first argument is read as a single X.509 certificate for the
 * anchor. Each later file may hold several certificates, which are appended in argument order to
 * form the path. The result goes to standard output: "valid", or the validator's failure message.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.meldator.ocsp.OCSPChecker;

/**
 * Validates a certificate path, checking each certificate over OCSP.
 * Arguments: the trust anchor's PEM file, then the chain's PEM files, the end entity first.
 */
public class CheckPath {

    /**
     * A missing first argument ends in ArrayIndexOutOfBoundsException before any file is read.
     */
    public static void main(String[] args) throws IOException, GeneralSecurityException {

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<Certificate> chain = new ArrayList<Certificate>();
        X509Certificate anchor;
        try (FileInputStream in = new FileInputStream(args[0])) {
            anchor = (X509Certificate)factory.generateCertificate(in);
        }
        for (int i = 1; i < args.length; i++) {
            try (FileInputStream in = new FileInputStream(args[i])) {
                // generateCertificates reads every certificate in the file, so one PEM bundle can
                // supply several path entries.
                chain.addAll(factory.generateCertificates(in));
            }
        }

        // The anchor takes no name constraints (null) and is not itself part of the path list.
        PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
        // Stops the PKIX provider from running its own default revocation check; that checking is
        // left to the checker added next.
        parameters.setRevocationEnabled(false);
        parameters.addCertPathChecker(new OCSPChecker(parameters));

        try {
            // The path keeps argument order, end entity first, which is the order PKIX expects.
            // Exceptions other than CertPathValidatorException propagate out of main.
            CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(chain), parameters);
            System.out.println("valid");
        } catch (CertPathValidatorException e) {
            System.out.println(e.getMessage());
        }
    }
}
