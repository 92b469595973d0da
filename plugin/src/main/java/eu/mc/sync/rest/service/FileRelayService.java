/*
 * Moves opaque file frames in both directions for FileService, one request id per endpoint path.
 * fetch downloads a request frame as raw bytes, enforcing maxBytes both on the declared
 * Content-Length and on the bytes actually read, and turns every failure into an IOException.
 * answer posts a response frame with a longer read timeout and never throws: a rejection or an
 * exception is only logged.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Relays file request and answer frames over the REST file endpoints.
 *
 * @see FileService
 */
public class FileRelayService implements FileService.Relay {

    /** The read timeout in milliseconds while posting a file answer. */
    static final int UPLOAD_TIMEOUT_MS = 60_000;

    /**
     * No ApiErrorState is held, so these file calls never record or check an authentication
     * failure.
     */
    private final PlatformAdapter platform;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public FileRelayService(PlatformAdapter platform,
                            HttpConnectionService connections,
                            HttpResponseReader responseReader) {
        this.platform = platform;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public byte[] fetch(String requestId, long maxBytes) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = connections.createGetConnection(url(requestId));
            // The octet-stream Accept and identity encoding replace the JSON Accept and gzip
            // encoding set by createGetConnection, so the bytes read are the frame itself and need
            // no decoding.
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            // Only 200 counts as success; any other status, including other 2xx, becomes an
            // IOException carrying a summary of the error body.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " "
                        + HttpResponseReader.summarize(responseReader.drainError(connection)));
            }
            // A declared length is refused before any byte is read, for example 1500 against a
            // maxBytes of 1000; an unknown length (-1) passes and is left to the loop below.
            if (connection.getContentLengthLong() > maxBytes) {
                throw new IOException("Request frame too large: "
                        + connection.getContentLengthLong() + " bytes");
            }

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                for (int read; (read = in.read(buffer)) > 0; ) {
                    total += read;
                    // The total is checked before each write, so the buffer never exceeds
                    // maxBytes; with a maxBytes of 100000 and full 64 KiB reads, 65536 passes and
                    // 131072 throws.
                    if (total > maxBytes) {
                        throw new IOException("Request frame too large: over " + maxBytes + " bytes");
                    }
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } catch (Exception ex) {
            if (connection != null) {
                connection.disconnect();
            }
            // Checked and runtime exceptions alike are wrapped, so callers only ever see
            // IOException.
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        }
    }

    @Override
    public void answer(String requestId, byte[] frame) {
        HttpURLConnection connection = null;
        try {
            connection = connections.createPostConnection(url(requestId));
            // Must follow createPostConnection, which set a JSON Content-Type that this header
            // replaces.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Replaces the default 15-second read timeout, since a large frame may take longer to
            // be taken.
            connection.setReadTimeout(UPLOAD_TIMEOUT_MS);
            ApiCall.write(connection, frame, false);

            // Passing null means the exchange has no error state to mark.
            ApiCall.Answer answer = ApiCall.exchange(connection, responseReader, null);
            // A rejected answer is only logged, and the caller is never told.
            if (!answer.isSuccess()) {
                platform.logDebug("File answer " + requestId + " not taken: HTTP "
                        + answer.status() + " " + HttpResponseReader.summarize(answer.body()));
            }
        } catch (Exception ex) {
            if (connection != null) {
                connection.disconnect();
            }
            platform.logDebug("Could not send file answer " + requestId + ": " + ApiOutage.describe(ex));
        }
    }

    /**
     * The request id is encoded before it becomes the last path segment.
     */
    private static URL url(String requestId) throws IOException {
        return ApiCall.toUrl(ApiEndpoints.FILES + "/" + UrlIds.encode(requestId));
    }
}
