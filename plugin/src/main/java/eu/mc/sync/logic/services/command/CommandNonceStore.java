/*
 * Persists replay-protection nonces in a line-based text file: a header, the marker lines
 * forgottenUpTo and newestIssuedAt, and one record per nonce of the form "expiresAt
 * base64(nonce)". load parses the file into a State and also sets the bookkeeping that record
 * relies on: whether appending is allowed, how many surplus lines exist and which marker values
 * are already on disk. record appends the new nonce line, plus only the markers that changed,
 * while the file is clean and below the surplus threshold. Otherwise compact rewrites the file
 * from the caller's live map. The caller owns that map; without a prior load, appendable is false,
 * so the first record rewrites the file.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.config.FileConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * On-disk ledger of the command nonces still remembered for replay protection,
 * so that a restart cannot quietly forget what was already applied. Missing or
 * unreadable data never throws: loading then yields an empty or partial ledger
 * and warns.
 *
 * <p>Plain text, one record per line. Lines this version does not recognise are
 * skipped instead of throwing.
 */
final class CommandNonceStore {

    /** Default file name inside the given folder. */
    static final String FILE_NAME = "command-nonces.txt";

    /**
     * Only a file starting with exactly this header can become appendable on load; v1 files are
     * read but rewritten on the first record.
     */
    private static final String HEADER = "mc-sync command nonces v2";

    /** The previous header, still read. */
    private static final String HEADER_V1 = "mc-sync command nonces v1";

    /** Key of the line with the forgotten-up-to stamp; nonces at or below it are dropped on load. */
    private static final String FORGOTTEN_UP_TO = "forgottenUpTo";

    /** Key of the line with the newest issuedAt ever seen, kept across restarts. */
    private static final String NEWEST_ISSUED_AT = "newestIssuedAt";

    /** Key of an obsolete line, accepted and ignored on load. */
    private static final String LEGACY_HIGH_WATER = "highWater";

    /**
     * How many extra lines the file may accumulate before it is rewritten once.
     * It adapts upward with the number of nonces kept.
     */
    static final int COMPACT_AFTER = 1000;

    /** null for an in-memory ledger. */
    private final File file;

    /** What is protected, named in warnings. */
    private final String what;

    /**
     * Null for inMemory, in which case warnings are dropped.
     */
    private final Consumer<String> warn;

    /**
     * Whether single record lines may simply be appended. Clean v2 files are,
     * v1 files and ones with unreadable lines are rewritten in the
     * compact form on the first record instead.
     */
    private boolean appendable;

    /** Lines in the file beyond one per kept nonce. */
    private int appended;

    /** What the file last committed, appending writes the delta to it. */
    private long writtenForgottenUpTo = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE until a load or write, so the first append after construction writes each
     * marker whose value differs from it.
     */
    private long writtenNewestIssuedAt = Long.MIN_VALUE;

    CommandNonceStore(File folder, Consumer<String> warn) {
        this(folder, FILE_NAME, "signed commands", warn);
    }

    /** Its own file per use, folder null means in memory. */
    CommandNonceStore(File folder, String fileName, String what, Consumer<String> warn) {
        // With a null folder every later file check sees null: load returns an empty State and
        // record returns at once.
        this.file = folder == null ? null : new File(folder, fileName);
        this.what = what;
        this.warn = warn;
    }

    /** A store that keeps nothing, `record` discards everything. */
    static CommandNonceStore inMemory() {
        return new CommandNonceStore(null, FILE_NAME, "", null);
    }

    /**
     * What the ledger knows beyond the nonces themselves: the stamp
     * forgotten up to so far and the newest issuedAt ever seen.
     */
    static final class State {
        /** Nonces kept until this stamp or earlier are dropped. Starts below every possible time. */
        long forgottenUpTo = Long.MIN_VALUE;

        /** The newest issuedAt. Starts below every possible time. */
        long newestIssuedAt = Long.MIN_VALUE;

        /** Nonces with their keep-until stamp, in file order. */
        final Map<String, Long> nonces = new LinkedHashMap<>();
    }

    /**
     * What is in the file, never throws: keeps at most `capacity` nonces
     * above {@link State#forgottenUpTo}, in file order. Unreadable lines are
     * skipped with a warning, so one broken line does not wipe out the whole ledger.
     */
    State load(int capacity) {
        State loaded = new State();
        // A missing file yields an empty State and leaves the append bookkeeping untouched, which
        // is false on a fresh store, so the first record creates the file by compacting.
        if (file == null || !file.isFile()) {
            return loaded;
        }
        byte[] raw;
        try {
            raw = Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException e) {
            // A read failure also leaves the bookkeeping as it was and only warns.
            warn(e.toString());
            return loaded;
        }
        String content = new String(raw, StandardCharsets.UTF_8);
        // The limit -1 keeps a trailing empty element. A file with a header, two markers and three
        // nonces ending in a newline splits into 7 elements. lines[0] always exists, even for
        // empty content.
        String[] lines = content.split("\n", -1);
        String header = lines[0].trim();
        boolean headerKnown = HEADER.equals(header) || HEADER_V1.equals(header);
        if (!headerKnown) {
            // still try to read: the format is line based
            warn("unknown format, reading what is readable");
        }
        // in file order
        Map<String, Long> ordered = new LinkedHashMap<>();
        int unreadable = 0;
        // Without a known header, reading starts at element 0, so the first line is also tried as
        // a record.
        for (int i = headerKnown ? 1 : 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            if (!read(line, loaded, ordered)) {
                unreadable++;
            }
        }
        if (unreadable > 0) {
            warn(unreadable + " unreadable line(s) skipped, the rest is kept");
        }
        for (Map.Entry<String, Long> entry : ordered.entrySet()) {
            // Drops records at or below forgottenUpTo and keeps the first capacity survivors in
            // file order. A nonce seen twice keeps its first position but the expiry of its last
            // line, as LinkedHashMap.put does on an existing key.
            if (entry.getValue() > loaded.forgottenUpTo && loaded.nonces.size() < capacity) {
                loaded.nonces.put(entry.getKey(), entry.getValue());
            }
        }
        // appending only onto a clean v2 file that ends with a line break
        appendable = HEADER.equals(header) && unreadable == 0
                && content.endsWith("\n");
        // Example from above: 7 - 1 - 3 = 3 surplus lines, the two markers plus the trailing empty
        // element.
        appended = Math.max(0, lines.length - 1 - loaded.nonces.size());
        // Mirrors what is on disk, so record appends a marker line only when its value actually
        // moves.
        writtenForgottenUpTo = loaded.forgottenUpTo;
        writtenNewestIssuedAt = loaded.newestIssuedAt;
        return loaded;
    }

    /** Reads one line, false for unknown or broken ones. */
    private static boolean read(String line, State into, Map<String, Long> nonces) {
        // At most two parts: a keyword or the expiry, then the rest of the line.
        String[] parts = line.split(" ", 2);
        if (parts.length != 2) {
            return false;
        }
        try {
            if (FORGOTTEN_UP_TO.equals(parts[0])) {
                // Taking the maximum makes repeated marker lines from appending harmless whatever
                // their order.
                into.forgottenUpTo = Math.max(into.forgottenUpTo, Long.parseLong(parts[1]));
                return true;
            }
            if (NEWEST_ISSUED_AT.equals(parts[0])) {
                into.newestIssuedAt = Math.max(into.newestIssuedAt, Long.parseLong(parts[1]));
                return true;
            }
            if (LEGACY_HIGH_WATER.equals(parts[0])) {
                // obsolete, ignored
                return true;
            }
            long expires = Long.parseLong(parts[0]);
            // NumberFormatException from parseLong is a subclass of IllegalArgumentException, so a
            // bad number and bad base64 are both caught below as an unreadable line.
            String nonce = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            nonces.put(nonce, expires);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Records one nonce and the current markers.
     *
     * <p>In {@link #appendable} state the nonce line and, only if they
     * actually moved, the {@code forgottenUpTo} and {@code newestIssuedAt}
     * lines are appended. Otherwise, after {@link #COMPACT_AFTER} (or more, with
     * many nonces) extra lines, or when appending fails, the whole file is rewritten.
     */
    void record(String nonce, long expiresAt, long newestIssuedAt, long forgottenUpTo,
                Map<String, Long> nonces) {
        if (file == null) {
            return;
        }
        // The threshold grows with the map: with 5000 nonces, up to 5000 surplus lines are allowed
        // before a rewrite.
        if (appendable && appended < Math.max(COMPACT_AFTER, nonces.size())) {
            // marker lines and the nonce go out in one write
            StringBuilder lines = new StringBuilder();
            // Starts at 1 for the nonce line itself; each marker line written adds one.
            int added = 1;
            if (forgottenUpTo != writtenForgottenUpTo) {
                lines.append(FORGOTTEN_UP_TO).append(' ').append(forgottenUpTo).append('\n');
                added++;
            }
            if (newestIssuedAt != writtenNewestIssuedAt) {
                lines.append(NEWEST_ISSUED_AT).append(' ').append(newestIssuedAt).append('\n');
                added++;
            }
            appendNonce(lines, nonce, expiresAt);
            try {
                // No CREATE option, so a file deleted in the meantime makes this throw and the
                // rewrite below recreates it.
                Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.WRITE, StandardOpenOption.APPEND);
                appended += added;
                writtenForgottenUpTo = forgottenUpTo;
                writtenNewestIssuedAt = newestIssuedAt;
                return;
            } catch (IOException | RuntimeException e) {
                // switches to the rewrite below
                appendable = false;
            }
        }
        // Reached when the file is not appendable, when the surplus threshold is hit, or when the
        // append just failed.
        compact(newestIssuedAt, forgottenUpTo, nonces);
    }

    /**
     * Rewrites the file from the live map in the compact form of one record
     * per nonce. After this, appending is allowed from the next record on,
     * v1 and broken files are thereby healed.
     */
    private void compact(long newestIssuedAt, long forgottenUpTo, Map<String, Long> nonces) {
        // Both markers are always written here, matching the written values set after the write.
        StringBuilder content = new StringBuilder()
                .append(HEADER).append('\n')
                .append(FORGOTTEN_UP_TO).append(' ').append(forgottenUpTo).append('\n')
                .append(NEWEST_ISSUED_AT).append(' ').append(newestIssuedAt).append('\n');
        // Records go out in the caller's map iteration order, which load later keeps.
        for (Map.Entry<String, Long> entry : nonces.entrySet()) {
            appendNonce(content, entry.getKey(), entry.getValue());
        }
        try {
            File folder = file.getParentFile();
            // Creates missing parent folders first; failing to do so is reported through the same
            // warning path.
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            FileConfig.writeOwnerOnly(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
            // The bookkeeping is reset only after the write returns, so a failed rewrite leaves
            // appended as it was.
            appendable = true;
            appended = 0;
            writtenForgottenUpTo = forgottenUpTo;
            writtenNewestIssuedAt = newestIssuedAt;
        } catch (IOException | RuntimeException e) {
            // The next record tries a full rewrite again instead of appending to a file in an
            // unknown state.
            appendable = false;
            warn(e.toString());
        }
    }

    /** One record line, nonce as raw URL-safe base64 (no line break inside). */
    private static void appendNonce(StringBuilder content, String nonce, long expiresAt) {
        // The encoding keeps spaces or line breaks inside a nonce from splitting the record;
        // Java's URL decoder in read accepts the unpadded form.
        content.append(expiresAt).append(' ')
                .append(Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(nonce.getBytes(StandardCharsets.UTF_8)))
                .append('\n');
    }

    private void warn(String problem) {
        if (warn != null) {
            warn.accept("MC-Sync: " + file + " (replay protection for " + what + "): " + problem);
        }
    }
}
