/*
 * Fetches one page from the BlueMap web server on this machine. MapShare names the port (the file
 * settings' map port, else the one BlueMapConfig finds); get asks 127.0.0.1 for the path with a GET,
 * accepts gzip and keeps a gzip body compressed, and never follows a redirect. Bodies are capped,
 * because each page travels back to a visitor in one channel message.
 */
package eu.mc.sync.logic.services.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/** A small HTTP client for the local BlueMap web server, loopback only. */
class LocalWeb {

    /** Connect and read timeouts in milliseconds. */
    static final int TIMEOUT = 5000;
    /** The largest body read, compressed or not; a larger page fails as an io error. */
    static final int MAX_BODY = 16 * 1024 * 1024;

    /** One fetched page: the HTTP status, the content type (may be null), whether the body is gzip,
     *  and the body as it came. */
    static final class Page {
        final int status;
        final String type;
        final boolean gzip;
        final byte[] body;

        Page(int status, String type, boolean gzip, byte[] body) {
            this.status = status;
            this.type = type;
            this.gzip = gzip;
            this.body = body;
        }
    }

    /** GET http://127.0.0.1:port + path. Error statuses come back as pages too; connection and read
     *  failures throw. The path has been checked by the caller. */
    Page get(int port, String path) throws IOException {
        // No proxy, whatever the JVM is told: the page lives on this machine.
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http", "127.0.0.1", port, path).openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        int status = connection.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream, which may be absent.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] body = new byte[0];
        if (in != null) {
            try {
                body = read(in);
            } finally {
                in.close();
            }
        }
        return new Page(status, connection.getContentType(),
                "gzip".equalsIgnoreCase(connection.getContentEncoding()), body);
    }

    /** Reads a stream to its end, at most MAX_BODY bytes; more throws. Also caps what a gzip body
     *  unpacks to. */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (out.size() + n > MAX_BODY) throw new IOException("page larger than " + MAX_BODY + " bytes");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
