/*
 * Sends an OCSP request through a pluggable HttpProvider and parses the reply. request encodes the
 * OCSPRequest into an in-memory buffer, passes those bytes and the URI to the provider, and reads
 * the returned bytes back as an OCSPResponse.
 */
package ru.meldator.ocsp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.ocsp.http.HttpProvider;
import ru.meldator.ocsp.http.HttpURLConnectionProvider;

/**
 * OCSP клиент
 */
public final class OCSPClient {

    private final HttpProvider provider;

    /**
     * Конструктор
     */
    public OCSPClient() {
        // Defaults to the provider built on HttpURLConnection.
        this(new HttpURLConnectionProvider());
    }


    /**
     * Конструктор
     *
     * @param provider Поставщик данных
     */
    public OCSPClient(final HttpProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("{provider} is null");
        }

        this.provider = provider;
    }

    /**
     * @param uri     Идентификатор URI
     * @param request OCSP запрос
     * @return OCSP ответ
     * @throws IOException Ошибка ввода
     */
    public final OCSPResponse request(final URI uri, final OCSPRequest request) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("{uri} is null");
        }

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        final Asn1Writer writer = new Asn1Writer(outputStream);
        request.write(writer);
        // The writer is closed before the buffer is read, so the bytes sent are taken only after
        // encoding has finished.
        writer.close();

        // The whole reply is held in memory. An IOException from the provider, or a parse failure
        // while building the OCSPResponse, propagates to the caller.
        final Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(this.provider.send(uri, outputStream.toByteArray())));
        final OCSPResponse ocspResponse = new OCSPResponse(reader);
        reader.close();

        return ocspResponse;
    }


}
