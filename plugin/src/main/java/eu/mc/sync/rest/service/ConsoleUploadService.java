/*
 * Serializes one console batch, made of its lines and a dropped count, to JSON and posts it,
 * gzip-compressing bodies above a size threshold. The answer decides the outcome: success returns
 * true, a 400 or 415 on a compressed body switches compression off through ApiCapabilities, and a
 * 401 marks the shared ApiErrorState so later sends fail fast. Every failure, including
 * exceptions, returns false without logging.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.ConsoleBatchTO;
import eu.mc.sync.logic.services.console.ConsoleBuffer;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.platform.PlatformAdapter;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Uploads one console batch to the REST API.
 */
public class ConsoleUploadService implements LiveConsoleService.Upload {

    /** Payload size in bytes above which the request body is gzip-compressed. */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public ConsoleUploadService(PlatformAdapter platform,
                                ApiErrorState errorState,
                                Gson gson,
                                HttpConnectionService connections,
                                HttpResponseReader responseReader) {
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    /** {@inheritDoc} */
    @Override
    public boolean send(ConsoleBuffer.Batch batch) {
        // A missing or empty batch counts as delivered, so the caller is not asked to keep it.
        if (batch == null || batch.isEmpty()) {
            return true;
        }
        if (errorState.hasAuthenticationFailed()) {
            return false;
        }

        HttpURLConnection connection = null;
        try {
            connection = connections.createPostConnection(ApiCall.toUrl(ApiEndpoints.CONSOLE));

            // The body is built before compression is decided, because that choice depends on its
            // byte length.
            byte[] body = gson.toJson(ConsoleBatchTO.of(batch.lines(), batch.dropped()))
                    .getBytes(StandardCharsets.UTF_8);
            // The same flag goes to write and to handleResponse, so a rejection can be tied to
            // this request having been compressed.
            boolean compressed = ApiCall.compresses(body.length, COMPRESS_THRESHOLD_BYTES);

            ApiCall.write(connection, body, compressed);
            return handleResponse(ApiCall.exchange(connection, responseReader, errorState), compressed);
        } catch (Exception ex) {
            if (connection != null) {
                connection.disconnect();
            }
            // Exceptions are swallowed and reported only as false.
            return false;
        }
    }

    private boolean handleResponse(ApiCall.Answer answer, boolean compressed) {
        int status = answer.status();
        if (answer.isSuccess()) {
            return true;
        }
        // Only a compressed request can turn compression off; a 400 on a raw body just fails.
        if (compressed && (status == HttpURLConnection.HTTP_BAD_REQUEST
                || status == HttpURLConnection.HTTP_UNSUPPORTED_TYPE)) {
            // The compressed body was rejected: send raw bodies from now on.
            ApiCapabilities.disableCompressedRequests();
            return false;
        }
        // Sets the flag that makes the next send return false before connecting.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            errorState.markAuthenticationFailed();
        }
        return false;
    }
}
