package ru.meldator.ocsp.http;

import java.io.IOException;
import java.net.URI;

/**
 * Transport of OCSP requests.
 */
public interface HttpProvider {

    /**
     * @param uri     the location of the OCSP responder
     * @param request the DER encoded OCSP request
     * @return the DER encoded OCSP response
     */
    byte[] send(URI uri, byte[] request) throws IOException;
}
