/*
 * Fetches a file from a list of mirror addresses, trying each in turn, and installs it only after
 * its size and SHA-256 checked out. The bytes go to a temporary file beside the target first, so a
 * broken or forged download never replaces the target. Only https addresses on the hosts given to
 * the constructor are fetched.
 */
package eu.mc.sync.rest.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A verified download from a fixed set of hosts.
 */
public final class Downloads {

    /** The Maven Central hosts, the main one and its mirror. */
    public static final Set<String> MAVEN_CENTRAL =
            Set.of("repo1.maven.org", "maven-central.storage-download.googleapis.com");

    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 30_000;

    private final Set<String> hosts;

    public Downloads(Set<String> hosts) {
        this.hosts = hosts;
    }

    /** What a download must turn out to be: its SHA-256 and the most bytes it may have. */
    public static final class Expected {
        final String sha256;
        final long maxBytes;

        private Expected(String sha256, long maxBytes) {
            this.sha256 = sha256;
            this.maxBytes = maxBytes;
        }

        /** The lowercase or uppercase hex digest, and the size limit in bytes. */
        public static Expected sha256(String hexSha256, long maxBytes) {
            return new Expected(hexSha256.toLowerCase(Locale.ROOT), maxBytes);
        }
    }

    /** Whether {@code target} is already there with the expected size limit and digest. */
    public static boolean matches(File target, Expected expected) {
        if (!target.isFile() || target.length() > expected.maxBytes) {
            return false;
        }
        try (InputStream in = new FileInputStream(target)) {
            return expected.sha256.equals(copy(in, null, expected.maxBytes));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries the addresses in order until one delivers the expected file, then puts it at
     * {@code target}. Throws the last failure when none did.
     *
     * @param log told about each address that failed before the next is tried; may be null
     */
    public void download(List<String> urlsInOrder, File target, Expected expected, Consumer<String> log)
            throws IOException {
        IOException last = new IOException("no download address");
        for (String address : urlsInOrder) {
            try {
                fetch(address, target, expected);
                return;
            } catch (IOException e) {
                last = e;
                if (log != null) {
                    log.accept("Download from " + address + " failed: " + e.getMessage());
                }
            }
        }
        throw last;
    }

    private void fetch(String address, File target, Expected expected) throws IOException {
        URL url;
        try {
            url = new URI(address).toURL();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("bad address " + address, e);
        }
        if (!"https".equals(url.getProtocol()) || !hosts.contains(url.getHost())) {
            throw new IOException("not an allowed download host: " + url.getHost());
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", UserAgent.value());
        File part = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            if (connection.getContentLengthLong() > expected.maxBytes) {
                throw new IOException("larger than " + expected.maxBytes + " bytes");
            }
            part = File.createTempFile(target.getName(), ".part", target.getAbsoluteFile().getParentFile());
            String digest;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                digest = copy(in, out, expected.maxBytes);
            }
            if (!expected.sha256.equals(digest)) {
                throw new IOException("checksum mismatch for " + target.getName());
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
            if (part != null) {
                // Still there only when the download was refused.
                Files.deleteIfExists(part.toPath());
            }
        }
    }

    /**
     * Copies {@code in} to {@code out} (when given) and returns the hex SHA-256 of what was read.
     * Throws once more than {@code maxBytes} came.
     */
    private static String copy(InputStream in, OutputStream out, long maxBytes) throws IOException {
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            total += n;
            if (total > maxBytes) {
                throw new IOException("larger than " + maxBytes + " bytes");
            }
            sha256.update(buffer, 0, n);
            if (out != null) {
                out.write(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(sha256.digest());
    }
}
