package ru.meldator.asn1.x509;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import ru.meldator.oid.ObjectIdentifier;

/**
 * Finds the JCA name of an algorithm from its object identifier, through the aliases of the installed
 * providers.
 */
public final class AlgorithmMapper {

    private AlgorithmMapper() {
    }

    /**
     * @param type the JCA service type, e.g. "MessageDigest" or "Signature"
     */
    public static String getAlgorithmName(String type, ObjectIdentifier identifier) throws NoSuchAlgorithmException {

        if (type == null || identifier == null) {
            throw new IllegalArgumentException("{type} or {identifier} is null");
        }

        // Providers are searched in preference order, and the first alias found wins.
        for (Provider provider : Security.getProviders()) {
            String name = provider.getProperty("Alg.Alias." + type + "." + identifier);
            if (name == null) {
                // Providers may register an alias with or without the "OID." prefix, so both are
                // tried.
                name = provider.getProperty("Alg.Alias." + type + ".OID." + identifier);
            }
            if (name != null) {
                return name;
            }
        }

        throw new NoSuchAlgorithmException(String.format("no %s algorithm for %s", type, identifier));
    }
}
