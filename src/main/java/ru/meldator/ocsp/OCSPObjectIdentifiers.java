/*
 * Defines OCSP object identifiers as constants under the id-ad-ocsp arc, for use by the checker
 * and by response parsing; the class holds only constants and cannot be instantiated.
 */
package ru.meldator.ocsp;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.PKIXObjectIdentifiers;

@ExcludeObfuscation
public final class OCSPObjectIdentifiers {

    public static final ObjectIdentifier id_pkix_ocsp;

    public static final ObjectIdentifier id_pkix_ocsp_basic;

    public static final ObjectIdentifier id_pkix_ocsp_nonce;

    public static final ObjectIdentifier id_pkix_ocsp_crl;

    public static final ObjectIdentifier id_pkix_ocsp_response;

    public static final ObjectIdentifier id_pkix_ocsp_nocheck;

    public static final ObjectIdentifier id_pkix_ocsp_archive_cutoff;

    public static final ObjectIdentifier id_pkix_ocsp_service_locator;

    public static final ObjectIdentifier id_pkix_ocsp_pref_sig_algs;

    private OCSPObjectIdentifiers() {
    }

    static {
        // The base is the same object as PKIXObjectIdentifiers.id_ad_ocsp, so the access-method
        // match in OCSPChecker and the nonce and no-check identifiers all start from one arc.
        id_pkix_ocsp = PKIXObjectIdentifiers.id_ad_ocsp;
        id_pkix_ocsp_basic = id_pkix_ocsp.arc(1);
        id_pkix_ocsp_nonce = id_pkix_ocsp.arc(2);
        id_pkix_ocsp_crl = id_pkix_ocsp.arc(3);
        id_pkix_ocsp_response = id_pkix_ocsp.arc(4);
        id_pkix_ocsp_nocheck = id_pkix_ocsp.arc(5);
        id_pkix_ocsp_archive_cutoff = id_pkix_ocsp.arc(6);
        id_pkix_ocsp_service_locator = id_pkix_ocsp.arc(7);
        id_pkix_ocsp_pref_sig_algs = id_pkix_ocsp.arc(8);
    }
}
