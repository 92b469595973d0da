/*
 * Turns HTTP response and error streams into UTF-8 strings, gunzipping when the connection reports
 * gzip content encoding. Both paths share a bounded copy loop: a success body over 8 MiB is an
 * error, while an error body is cut off at 64 KiB and any read failure gives an empty string.
 * summarize then shrinks any body to one short line for log messages.
 */
package eu.mc.sync.rest.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Reads HTTP bodies with the connection's own Content-Encoding applied.
 *
 * @see HttpURLConnection#getContentEncoding()
 */
public class HttpResponseReader {
    /** The content-encoding value naming gzip. */
    private static final String GZIP = "gzip";

    /** The largest body buffered before giving up on the response. */
    static final int MAX_BODY_BYTES = 8 * 1024 * 1024;

    /** The largest error body kept. */
    static final int MAX_ERROR_BYTES = 64 * 1024;

    /** The longest summary {@link #summarize(String)} keeps from a body. */
    static final int SUMMARY_CHARS = 200;

    public HttpResponseReader() {
    }

    /**
     * Reads the response body of a successful exchange, transparently decompressing
     * gzip-encoded bodies.
     *
     * @param connection the connection to read from
     * @return the response body decoded as UTF-8 text
     * @throws IOException if the body cannot be read
     */
    public String read(HttpURLConnection connection) throws IOException {
        // Strict mode: a body over MAX_BODY_BYTES throws instead of being truncated.
        return decode(connection.getInputStream(), connection.getContentEncoding(),
                MAX_BODY_BYTES, true);
    }

    /**
     * Reads the error body of a failed exchange, transparently decompressing
     * gzip-encoded bodies. Missing or unreadable bodies yield an empty string.
     *
     * @param connection the connection to read from
     * @return the error response body decoded as UTF-8 text
     */
    public String drainError(HttpURLConnection connection) {
        try {
            // A null error stream means there is no error body to read.
            InputStream errorStream = connection.getErrorStream();
            if (errorStream == null) {
                return "";
            }
            return decode(errorStream, connection.getContentEncoding(), MAX_ERROR_BYTES, false);
        } catch (IOException ignored) {
            return "";
        }
    }

    private String decode(InputStream raw, String contentEncoding, int limit, boolean strict) throws IOException {
        // equalsIgnoreCase is false for a null encoding, so a body without that header is read as
        // it comes.
        InputStream stream;
        try {
            stream = GZIP.equalsIgnoreCase(contentEncoding) ? new GZIPInputStream(raw) : raw;
        } catch (IOException e) {
            raw.close();
            throw e;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                // For example, with the 64 KiB error limit, 63488 bytes buffered and a 4096-byte
                // read, room is 2048: non-strict reading keeps those 2048 bytes and stops, while
                // strict reading throws.
                int room = limit - buffer.size();
                if (read <= room) {
                    buffer.write(chunk, 0, read);
                } else {
                    if (strict) {
                        throw new IOException("Response larger than " + limit + " bytes");
                    }
                    // Keep what fits and stop reading.
                    buffer.write(chunk, 0, room);
                    break;
                }
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Closing the gzip wrapper also closes the raw stream beneath it.
            stream.close();
        }
    }

    /**
     * Reduces a response body to a one-line summary safe to log: HTML error pages
     * and any other whitespace-heavy bodies are collapsed to a single short line.
     *
     * @param body the raw response body
     * @return a short, single-line summary of the body
     */
    public static String summarize(String body) {
        if (body == null) {
            return "";
        }
        String text = body.trim();
        // Only the first 64 characters are lowercased, which is enough to spot a leading HTML tag.
        String start = text.length() > 64 ? text.substring(0, 64) : text;
        start = start.toLowerCase(Locale.ROOT);
        if (start.startsWith("<!doctype html") || start.startsWith("<html")) {
            return "HTML page of a proxy";
        }
        StringBuilder out = new StringBuilder(Math.min(text.length(), SUMMARY_CHARS + 3));
        boolean space = false;
        int i = 0;
        // Stops once 200 visible characters are kept, so a long body costs no more than that.
        for (; i < text.length() && out.length() < SUMMARY_CHARS; i++) {
            char ch = text.charAt(i);
            // Any run of whitespace or control characters shrinks to one space; none is added at
            // the start, and a trailing run is dropped because a space is only written before the
            // next kept character.
            if (Character.isWhitespace(ch) || Character.isISOControl(ch)) {
                space = true;
                continue;
            }
            if (space && out.length() > 0) {
                out.append(' ');
            }
            space = false;
            out.append(ch);
        }
        // The ellipsis appears only when unread text remains, for example after a body cut at 200
        // characters.
        if (i < text.length()) {
            out.append("...");
        }
        return out.toString();
    }
}
