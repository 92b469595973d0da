/*
 * SHA-256 in hex for the file manager: a static digest of bytes, a hex encoder, and a small cache
 * of file hashes keyed by path and checked against size and modification time, so a file read
 * again and again is hashed once. The hash a read answers with comes back with a write, and a
 * different current hash means someone else changed the file in between (conflict).
 */
package eu.mc.sync.logic.services.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/** Content hashes of files, cached until the file changes or is {@link #forget forgotten}. */
final class FileHashes {

    /** How many file hashes are remembered; the least recently used goes first. */
    static final int CACHED = 512;

    private final Map<File, Known> known = new LinkedHashMap<File, Known>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<File, Known> eldest) {
            return size() > CACHED;
        }
    };

    /** Lowercase hex, two digits a byte. */
    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** The SHA-256 of the bytes, 64 hex digits. */
    static String of(byte[] bytes) {
        return hex(sha256().digest(bytes));
    }

    /** The SHA-256 of a file's content, from the cache while size and modification time are unchanged. */
    String hash(File file) throws IOException {
        long size = file.length();
        long modified = file.lastModified();
        synchronized (known) {
            Known cached = known.get(file);
            if (cached != null && cached.size == size && cached.modified == modified) return cached.hash;
        }
        MessageDigest digest = sha256();
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        String hash = hex(digest.digest());
        synchronized (known) {
            known.put(file, new Known(size, modified, hash));
        }
        return hash;
    }

    /** Drops the cached hash of a file whose bytes just changed. */
    void forget(File file) {
        synchronized (known) {
            known.remove(file);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 missing from this JVM", e);
        }
    }

    private static final class Known {
        final long size;
        final long modified;
        final String hash;

        Known(long size, long modified, String hash) {
            this.size = size;
            this.modified = modified;
            this.hash = hash;
        }
    }
}
