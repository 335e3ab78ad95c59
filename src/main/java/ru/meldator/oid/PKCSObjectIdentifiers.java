/*
 * Holds one shared identifier constant, id_sha1; the private constructor prevents instances.
 */
package ru.meldator.oid;

public final class PKCSObjectIdentifiers {

    public static final ObjectIdentifier id_sha1 = new ObjectIdentifier("1.3.14.3.2.26");

    private PKCSObjectIdentifiers() {
    }
}
