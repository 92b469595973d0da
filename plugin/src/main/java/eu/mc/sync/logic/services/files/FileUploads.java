/*
 * Receives one upload piece per request and appends it to a partial file whose name comes from a
 * hash of caller, relative path and optional upload id. Checks on range, size and target run
 * outside any lock; the append and install run under a striped lock chosen by the partial's path.
 * A piece at offset 0 resets the partial, triggers a sweep and reserves the full total in the
 * shared uploading map, which has its own monitor. The last piece is checked by policy, the old
 * file is kept in history, and the partial is installed over the target. sweep deletes stale
 * partials and drops reservations that have aged out.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Resumable uploads: each piece appends to a partial file keyed by caller, destination and the optional
 *  per-upload id. A piece whose offset does not match the partial's size draws a {@code conflict} answer
 *  carrying the real size. Partials count against the temp ceiling, age out after an hour, and install
 *  through an atomic replace. */
final class FileUploads {

    /** How long an untouched partial file is kept. */
    static final long PART_TTL_MILLIS = 60L * 60 * 1000;

    /** The suffix partial files carry. */
    static final String PART_SUFFIX = ".mcsync-part";

    private final TempSpace temp;
    private final FileHistory history;
    private final FileHashes hashes;
    private final FileOperations.Log log;
    /**
     * Run before each new upload reserves space, so stale partials and reservations can be cleared
     * first.
     */
    private final Runnable sweepNow;

    /** Total size and start time per partial file, so the ceiling counts bytes not yet on disk. */
    private final Map<File, Upload> uploading = new HashMap<File, Upload>();

    /** Striped locks: pieces for the same partial serialize, unrelated ones rarely share a slot. */
    private final Object[] partLocks = new Object[32];

    FileUploads(TempSpace temp, FileHistory history, FileHashes hashes, FileOperations.Log log,
                Runnable sweepNow) {
        this.temp = temp;
        this.history = history;
        this.hashes = hashes;
        this.log = log;
        this.sweepNow = sweepNow;
        // Each slot needs its own monitor object; the array alone holds only nulls.
        for (int i = 0; i < partLocks.length; i++) partLocks[i] = new Object();
    }

    private Object lockFor(File part) {
        // Masking the sign bit keeps the index non-negative: a hashCode of -5 becomes 2147483643,
        // which is slot 27; equal File paths always land on the same slot.
        return partLocks[(part.hashCode() & 0x7fffffff) % partLocks.length];
    }

    static boolean isPart(String name) {
        // Only the suffix counts, so both the hashed names in the temp folder and the hidden
        // fallback names match.
        return name.endsWith(PART_SUFFIX);
    }

    /** Append one piece under the partial's lock, then install at completion. */
    FileFrame piece(FileFrame request, FilePolicy policy, FilesSettings current,
                    FileOperations.Caller caller) throws IOException, FileAccessException {
        // policy.mayCreate turns the requested path into the destination Path before anything is
        // written.
        Path path = policy.mayCreate(request.string("path"));
        File file = path.toFile();
        long total = request.number("total", -1);
        long offset = request.number("offset", -1);
        // Missing numbers default to -1 and are refused; offset equal to total is allowed, so a
        // zero-length file can be sent as one empty piece.
        if (total < 0 || offset < 0 || offset > total) {
            throw new FileAccessException("bad-request", "bad range");
        }
        // The limit applies to the whole declared total, which is checked on every piece.
        if (total > current.maxUploadBytes()) {
            throw new FileAccessException("too-large", null);
        }
        if (file.isDirectory()) throw new FileAccessException("is-a-directory", request.string("path"));
        // The overwrite flag must come with every piece, not just the first, while the target
        // exists.
        if (file.exists() && !request.flag("overwrite")) {
            throw new FileAccessException("exists", request.string("path"));
        }
        File parent = file.getParentFile();
        // The target's folder is created even when the partial lives in the temp folder, so the
        // final replace has somewhere to land.
        if (parent != null && !parent.isDirectory()) Files.createDirectories(parent.toPath());
        String relative = policy.fence().relative(path);
        File part = part(file, relative, caller, request.string("upload"));
        // Pieces for the same partial are serialized from here on, so the length check and the
        // append cannot interleave.
        synchronized (lockFor(part)) {
            return piece(request, policy, current, caller, file, parent, relative, part, total, offset);
        }
    }

    private FileFrame piece(FileFrame request, FilePolicy policy, FilesSettings current,
                            FileOperations.Caller caller, File file, File parent, String relative,
                            File part, long total, long offset)
            throws IOException, FileAccessException {
        if (offset == 0) {
            // A fresh upload starts clean — a stale partial of the same name must not count as progress.
            FileTools.delete(part);
            // The sweep runs after the stale partial is gone and before the reservation, so aged
            // reservations no longer count against the ceiling.
            sweepNow.run();
            reserve(part, total, current);
        }
        long have = part.isFile() ? part.length() : 0;
        // Example: when the partial holds 500 bytes and a piece claims offset 400, nothing is
        // written and the conflict says 500, the offset to resume from.
        if (have != offset) return conflict(request, have);
        byte[] piece = request.payload();
        // Example: a total of 1000 and a 200-byte piece at offset 900 would end at 1100, so it is
        // refused.
        if (offset + piece.length > total) throw new FileAccessException("bad-request", "past the end");
        // The policy sees the opening bytes only once, on the first piece.
        if (offset == 0) policy.checkUploadStart(piece);
        // Free space is measured where the partial will be written, or at the target's folder when
        // that folder does not exist yet.
        File disk = part.getParentFile().isDirectory() ? part.getParentFile() : parent;
        if (disk != null
                && disk.getUsableSpace() - TempSpace.reserve(disk) < total - have) {
            // free space minus the kept headroom must hold the rest of the upload
            throw new FileAccessException("no-space", null);
        }
        if (!part.getParentFile().isDirectory()) Files.createDirectories(part.getParentFile().toPath());
        // Opened in append mode, so each piece lands after the bytes already received.
        OutputStream out = new FileOutputStream(part, true);
        try {
            out.write(piece);
        } finally {
            out.close();
        }
        long received = part.length();
        if (received != offset + piece.length) {
            // The piece did not land whole: the partial restarts clean and the conflict says 0.
            FileTools.delete(part);
            // Dropping the reservation means the client's restart at offset 0 reserves again from
            // scratch.
            ended(part);
            return conflict(request, 0);
        }
        JsonObject answer = request.answer();
        answer.addProperty("received", received);
        if (received == total) {
            // The complete partial is checked before install; a refused upload is discarded and
            // answered with the code "code" and the file name.
            if (policy.refusesUpload(part)) {
                FileTools.delete(part);
                ended(part);
                throw new FileAccessException("code", file.getName());
            }
            // The existing file goes to history before it is replaced, keyed by its relative path.
            if (file.exists()) history.keep(relative, file);
            FileTools.replace(part, file);
            ended(part);
            // Any cached hash for the target is dropped, since its bytes have just changed.
            hashes.forget(file);
            log.info("[Files] " + caller.name + " uploaded " + relative + " (" + total + " bytes)");
            answer.addProperty("complete", true);
            // Read after the replace, so the answer reports the installed file's modification
            // time.
            answer.addProperty("mtime", file.lastModified());
        }
        return new FileFrame(answer);
    }

    private static FileFrame conflict(FileFrame request, long received) {
        JsonObject answer = request.answer();
        // The answer carries ok=false with error "conflict" instead of a thrown failure, so the
        // received count reaches the client.
        answer.addProperty("ok", false);
        answer.addProperty("error", "conflict");
        answer.addProperty("received", received);
        return new FileFrame(answer);
    }

    private File part(File file, String relative, FileOperations.Caller caller, String upload) {
        // The per-upload id, when given, keeps separate transfers to the same destination apart.
        String key = caller.name + "\n" + relative
                + (upload == null || upload.isEmpty() ? "" : "\n" + upload);
        String name = FileHashes.of(
                key.getBytes(StandardCharsets.UTF_8)).substring(0, 32);
        File folder = temp.folder("uploads");
        if (folder == null) {
            // Without a temp folder the partial sits hidden next to the target.
            return new File(file.getParentFile(), "." + file.getName() + "."
                    + name.substring(0, 8) + PART_SUFFIX);
        }
        return new File(folder, name + PART_SUFFIX);
    }

    private void reserve(File part, long total, FilesSettings current) throws FileAccessException {
        synchronized (uploading) {
            // A restarted upload replaces its own earlier reservation.
            uploading.remove(part);
            long outstanding = 0;
            for (Map.Entry<File, Upload> entry : uploading.entrySet()) {
                // Each other upload counts only what it still expects beyond its partial's current
                // length, floored at 0.
                outstanding += Math.max(0, entry.getValue().total - entry.getKey().length());
            }
            // Temp usage plus the bytes still expected may not pass 4 GiB, or the upload limit if larger.
            if (temp.used() + outstanding + total > Math.max(4294967296L, current.maxUploadBytes())) {
                throw new FileAccessException("no-space", null);
            }
            uploading.put(part, new Upload(total));
        }
    }

    private void ended(File part) {
        synchronized (uploading) {
            // Called on completion and on every discard, so the bytes stop counting against the
            // ceiling.
            uploading.remove(part);
        }
    }

    /** Old partials leave, and so do reservations of partials untouched for as long. */
    void sweep(long time) {
        File folder = temp.folder("uploads");
        File[] parts = folder == null ? null : folder.listFiles();
        if (parts != null) for (File part : parts) {
            // Age is taken from each file's modification time; a missing temp folder skips this
            // step.
            if (time - part.lastModified() > PART_TTL_MILLIS) FileTools.delete(part);
        }
        synchronized (uploading) {
            Iterator<Map.Entry<File, Upload>> entries = uploading.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<File, Upload> entry = entries.next();
                File part = entry.getKey();
                // A reservation is as fresh as its partial's last write, or as its creation time
                // when no partial exists yet.
                long last = part.isFile() ? part.lastModified() : entry.getValue().since;
                // Example: a partial last written 61 minutes ago loses its reservation, while one
                // written 59 minutes ago keeps it.
                if (time - last > PART_TTL_MILLIS) entries.remove();
            }
        }
    }

    private static final class Upload {
        final long total;
        /**
         * Set when the reservation is made and used only while no partial file exists.
         */
        final long since = System.currentTimeMillis();

        Upload(long total) {
            this.total = total;
        }
    }
}
