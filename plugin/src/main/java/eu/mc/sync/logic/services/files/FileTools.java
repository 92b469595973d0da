/*
 * Stateless helpers for the file manager, sharing only one SecureRandom. packed and isPacked
 * decide whether a payload is gzipped, and isBinary sniffs content. move, replace and
 * keepAttributes together install a finished file: replace resolves a symlink to its target,
 * copies the old file's POSIX owner, group and permissions onto the new file, then moves the new
 * file over the target. Deletion falls back to delete-on-exit when a file cannot be removed right
 * away.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.config.FileConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/** Shared small mechanics of the file manager: frame packing, name and byte classification, atomic replace
 *  and deletion. */
final class FileTools {

    /** Files already shrunk by their format — recompressing them costs CPU and buys nothing. */
    private static final String[] PACKED = {
            ".gz", ".tgz", ".zip", ".jar", ".7z", ".xz", ".zst", ".br", ".bz2", ".rar", ".png", ".jpg",
            ".jpeg", ".gif", ".webp", ".mca", ".mcr", ".dat", ".dat_old", ".nbt", ".schem", ".schematic",
            ".litematic", ".ogg", ".mp3", ".mp4", ".webm", ".woff", ".woff2", ".mcpack", ".mcworld"};

    /**
     * One shared SecureRandom serves every caller of token().
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private FileTools() {
    }

    /** Gzips the payload when it is compressible, at least 1 kB, and shrinks by more than a tenth. */
    static FileFrame packed(JsonObject answer, byte[] bytes, boolean compressible)
            throws IOException {
        // Payloads under 1024 bytes, and anything flagged not compressible, are sent raw with no
        // enc property.
        if (compressible && bytes.length >= 1024) {
            // The initial buffer is sized for a threefold shrink; ByteArrayOutputStream grows past
            // it when needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 3);
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(bytes);
            // close() writes the gzip trailer, so the size checked next is that of the complete
            // stream.
            gzip.close();
            // Example: a 10000-byte payload is sent gzipped only when the output is under 9000
            // bytes; at 9500 bytes the raw bytes are sent.
            if (out.size() < bytes.length * 0.9) {
                answer.addProperty("enc", "gzip");
                return new FileFrame(answer, out.toByteArray());
            }
        }
        return new FileFrame(answer, bytes);
    }

    /** Whether the name carries an already-compressed format's extension. */
    static boolean isPacked(String name) {
        // Lowercased in Locale.ROOT so "MAP.PNG" matches ".png" whatever the default locale; only
        // the suffix counts.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : PACKED) {
            if (lower.endsWith(extension)) return true;
        }
        return false;
    }

    /** Binary when a zero byte shows up in the first 8 kB. */
    static boolean isBinary(byte[] bytes) {
        // Only the first 8192 bytes are scanned, so a zero byte further in is not seen; an empty
        // array counts as text.
        int end = Math.min(bytes.length, 8192);
        for (int i = 0; i < end; i++) {
            if (bytes[i] == 0) return true;
        }
        return false;
    }

    static List<String> strings(JsonElement value) {
        List<String> list = new ArrayList<>();
        // A missing value, JSON null or a non-array yields an empty list; objects, nested arrays
        // and nulls inside the array are skipped.
        if (value == null || !value.isJsonArray()) return list;
        for (JsonElement element : value.getAsJsonArray()) {
            if (element.isJsonPrimitive()) list.add(element.getAsString());
        }
        return list;
    }

    static String token() {
        byte[] bytes = new byte[16];
        // 16 bytes from SecureRandom, rendered as text by FileHashes.hex.
        RANDOM.nextBytes(bytes);
        return FileHashes.hex(bytes);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int read;
        // Copies until read returns -1 at the end of the stream; neither stream is closed here, so
        // the caller still owns both.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /** Replace the target, atomically where the filesystem allows. */
    static void move(File from, File to) throws IOException {
        try {
            // REPLACE_EXISTING plus ATOMIC_MOVE replaces the target in one step, so readers see
            // either the old file or the new one.
            Files.move(from.toPath(), to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // No atomic move here: fall back to a plain replace.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Install {@code from} at {@code target} through a symlink: the bytes are moved over the link's resolved
     *  target, so the link itself stays. Returns the file actually replaced. */
    static File replace(File from, File target) throws IOException {
        // The path actually written to; writing there keeps a symlink at target pointing at the
        // new bytes.
        Path real = FileConfig.linkTarget(target.toPath());
        // Attributes are copied onto the source before the move, while the file being replaced
        // still exists to read them from.
        keepAttributes(real, from.toPath());
        move(from, real.toFile());
        return real.toFile();
    }

    /** The file {@link #replace} would replace: the symlink resolved, an ordinary path kept. */
    static File realTarget(File target) throws IOException {
        return FileConfig.linkTarget(target.toPath()).toFile();
    }

    /** Give the new file the owner, group and permissions of the one it replaces, as far as allowed. Without a
     *  POSIX view nothing is copied, and a refusal never stops the replace. */
    static void keepAttributes(Path from, Path to) {
        try {
            // Without an old file there is nothing to copy, and the new file keeps its own
            // attributes.
            if (!Files.exists(from, LinkOption.NOFOLLOW_LINKS)) return; // nothing replaced, nothing kept
            PosixFileAttributeView source = Files.getFileAttributeView(from,
                    PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            PosixFileAttributeView target = Files.getFileAttributeView(to,
                    PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            // Filesystems without a POSIX view skip copying entirely.
            if (source == null || target == null) return;
            PosixFileAttributes old = source.readAttributes();
            try {
                target.setOwner(old.owner());
            } catch (IOException | SecurityException | UnsupportedOperationException refused) {
                // The owner may not be ours to give; the rest still applies.
            }
            try {
                target.setGroup(old.group());
            } catch (IOException | SecurityException | UnsupportedOperationException refused) {
                // Same for the group.
            }
            // Unlike owner and group, a failed permission copy falls through to the outer catch;
            // owner and group have already been set by then.
            target.setPermissions(old.permissions());
        } catch (IOException | SecurityException | UnsupportedOperationException refused) {
            // Attributes that could not be kept are no reason to fail the replace.
        }
    }

    static void delete(File file) {
        // Null and missing files are ignored; a file that cannot be deleted now is left to
        // deleteOnExit.
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
