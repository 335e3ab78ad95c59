/*
 * Sends a DER-encoded OCSP request to a responder by HTTP POST and returns the raw body of a 200
 * answer. send checks its arguments and requires the URI to open an HttpURLConnection. It sets the
 * OCSP media types and a fixed body length, writes the request, and then reads the whole body. A
 * non-HTTP location or any status other than 200 becomes an IOException, and the connection is
 * disconnected on every path.
 */
package ru.meldator.ocsp.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

/**
 * Sends the request with HTTP POST (RFC 6960, appendix A).
 */
public class HttpURLConnectionProvider implements HttpProvider {

    public HttpURLConnectionProvider() {
    }

    @Override
    public byte[] send(URI uri, byte[] request) throws IOException {

        if (uri == null || request == null) {
            throw new IllegalArgumentException("{uri} or {request} is null");
        }

        URLConnection urlConnection = uri.toURL().openConnection();
        // file: or jar: URIs open other connection types and are refused here; an https URI opens
        // an HttpsURLConnection, which is a subclass, and passes.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException(String.format("not an HTTP location: %s", uri));
        }

        HttpURLConnection connection = (HttpURLConnection)urlConnection;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            connection.setRequestProperty("Accept", "application/ocsp-response");
            // Sends the body with a Content-Length header and no buffering, so exactly
            // request.length bytes must be written.
            connection.setFixedLengthStreamingMode(request.length);

            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            // Completes the request if needed and blocks until the status line arrives.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("OCSP responder answered HTTP %d %s", code, connection.getResponseMessage()));
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the body in chunks of 4096 bytes until read returns -1.
            while ((read = in.read(buffer)) >= 0) {
                response.write(buffer, 0, read);
            }
            in.close();
            return response.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
