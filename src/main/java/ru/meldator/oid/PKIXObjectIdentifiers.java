/*
 * Shared object identifier constants, each built once when the class loads, so a malformed value
 * would fail class initialisation; the private constructor prevents instances.
 */
package ru.meldator.oid;

public final class PKIXObjectIdentifiers {

    public static final ObjectIdentifier id_pe_authorityInfoAccess = new ObjectIdentifier("1.3.6.1.5.5.7.1.1");

    public static final ObjectIdentifier id_ce_subjectKeyIdentifier = new ObjectIdentifier("2.5.29.14");

    public static final ObjectIdentifier id_ce_authorityKeyIdentifier = new ObjectIdentifier("2.5.29.35");

    public static final ObjectIdentifier id_ad_ocsp = new ObjectIdentifier("1.3.6.1.5.5.7.48.1");

    public static final ObjectIdentifier id_kp_OCSPSigning = new ObjectIdentifier("1.3.6.1.5.5.7.3.9");

    private PKIXObjectIdentifiers() {
    }
}
