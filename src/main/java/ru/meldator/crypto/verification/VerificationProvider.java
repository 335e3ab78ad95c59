/*
 * Decides whether an application's signed jar on the class path is intact, and remembers each
 * application that passed. verify(String) walks every manifest visible to this class's loader and
 * skips those not inside a jar. It opens each remaining jar with verification on and passes those
 * whose Implementation-Title equals the application to verify(JarFile), returning the first result
 * that is not OK at once. Only an overall OK adds the name to the shared set that isVerified
 * reads, so isVerified stays false until some verify call succeeds.
 */
package ru.meldator.crypto.verification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Checks that the code of an application is intact: the jar on the class path whose manifest names the
 * application as its Implementation-Title must be signed, with every entry signed and matching its signature.
 */
public final class VerificationProvider {

    /**
     * Names that passed verification. It is synchronized because both static methods may run on
     * several threads, and entries are only ever added.
     */
    private static final Set<String> verified = Collections.synchronizedSet(new HashSet<String>());

    private VerificationProvider() {
    }

    /**
     * @return true once {@link #verify(String)} has answered OK for the application
     */
    public static boolean isVerified(String application) {
        if (application == null) {
            throw new IllegalArgumentException("{application} is null");
        }
        return verified.contains(application);
    }

    public static VerificationState verify(String application) throws VerificationException {

        if (application == null) {
            throw new IllegalArgumentException("{application} is null");
        }

        // Stays NOT_FOUND unless a jar with a matching title is checked; if two jars match, both
        // must be OK.
        VerificationState state = VerificationState.NOT_FOUND;
        try {
            Enumeration<URL> manifests = VerificationProvider.class.getClassLoader().getResources(JarFile.MANIFEST_NAME);
            while (manifests.hasMoreElements()) {

                URL manifest = manifests.nextElement();
                // classes in a directory are not verified
                if (!"jar".equals(manifest.getProtocol())) {
                    continue;
                }

                // The manifest URL is a jar: URL, so the connection yields the URL of the jar file
                // itself. A URL that is not a valid URI ends as VerificationException.
                File file = new File(((JarURLConnection)manifest.openConnection()).getJarFileURL().toURI());
                // Passing true turns on signature checking in JarFile, which the reads in
                // verify(JarFile) depend on.
                JarFile jar = new JarFile(file, true);
                try {
                    Manifest attributes = jar.getManifest();
                    // A jar without a manifest, or with another title, is skipped, but the finally
                    // block still closes it.
                    if (attributes == null || !application.equals(attributes.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE))) {
                        continue;
                    }
                    state = verify(jar);
                    if (state != VerificationState.OK) {
                        return state;
                    }
                } finally {
                    jar.close();
                }
            }
        } catch (IOException e) {
            throw new VerificationException(String.format("unable to verify %s: %s", application, e));
        } catch (URISyntaxException e) {
            throw new VerificationException(String.format("unable to verify %s: %s", application, e));
        }

        // NOT_FOUND, NOT_SIGNED and ALTERED are never recorded, so a later call checks again.
        if (state == VerificationState.OK) {
            verified.add(application);
        }
        return state;
    }

    /**
     * Reads every entry to its end, because JarFile checks an entry's digest only while its stream
     * is read, and reports a mismatch as SecurityException, which maps to ALTERED. Code signers
     * are known only after the full read, so the signer check must come after it.
     */
    private static VerificationState verify(JarFile jar) throws IOException {

        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {

            JarEntry entry = entries.nextElement();

            // the digests are checked while the entry is read to its end
            InputStream in = jar.getInputStream(entry);
            try {
                while (in.read(buffer) >= 0) {
                    continue;
                }
            } catch (SecurityException e) {
                return VerificationState.ALTERED;
            } finally {
                in.close();
            }

            // Directories and the signature files themselves carry no signers. Any other entry
            // without signers, for example a class added after signing, makes the jar NOT_SIGNED.
            if (!entry.isDirectory() && !isSignatureFile(entry.getName()) && entry.getCodeSigners() == null) {
                return VerificationState.NOT_SIGNED;
            }
        }

        return VerificationState.OK;
    }

    /**
     * Matches case-insensitively, and only names directly inside META-INF/. For example,
     * META-INF/CERT.RSA and meta-inf/manifest.mf match, while META-INF/sub/X.SF and
     * a/META-INF/X.SF do not. Locale.ENGLISH keeps the upper-casing independent of the default
     * locale.
     */
    private static boolean isSignatureFile(String name) {
        String upper = name.toUpperCase(Locale.ENGLISH);
        if (!upper.startsWith("META-INF/") || upper.indexOf('/', "META-INF/".length()) >= 0) {
            return false;
        }
        return upper.equals(JarFile.MANIFEST_NAME) || upper.startsWith("META-INF/SIG-") || upper.endsWith(".SF")
                || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC");
    }
}
