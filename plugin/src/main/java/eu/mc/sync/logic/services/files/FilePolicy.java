/*
 * Decides whether a file-manager request may read, create, modify, remove, copy or move a path,
 * and whether stored or uploaded bytes count as a ZIP archive. Each string path first goes through
 * the sandbox's resolve, and the policy then adds its own checks: the caller's write and restore
 * rights, protection of essential files, refusal of ambiguous names on creation, and refusal of
 * code by extension, spelled location, canonical location or content. The throwing forms serve
 * single requests, while the boolean forms filter visitors during searches and bulk actions. The
 * only state is the sandbox, the settings and the caller, all fixed at construction.
 */
package eu.mc.sync.logic.services.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

/**
 * The file manager's gates: essential-file refusal, code-file refusal (by name, by path and by ZIP
 * content), the write and restore checks, the hidden-path view, and ambiguous names that Windows
 * trims. Each gate throws with the reason the dashboard interprets; each has a silent query form for
 * searches and bulk actions, which filter rather than abort.
 */
final class FilePolicy {

    /**
     * Every path test defers to this sandbox, and fence() hands it to searches so their hits are
     * reported relative to the same root.
     */
    private final FileSandbox fence;
    /**
     * Queried on each check rather than copied into fields here.
     */
    private final FilesSettings current;
    /**
     * Per-caller rights: mayWrite and mayRestore are checked apart from the settings.
     */
    private final FileOperations.Caller caller;

    FilePolicy(final FileSandbox fence, final FilesSettings current,
            final FileOperations.Caller caller) {
        this.fence = fence;
        this.current = current;
        this.caller = caller;
    }

    FileSandbox fence() {
        return this.fence;
    }

    /** Master mode and dashboard downgrade. */
    void requireWriting() throws FileAccessException {
        // The settings mode is tested first, so when both the mode and the dashboard forbid
        // writing, the reason reported is files.mode.
        if (!this.current.mode().allowsWriting()) {
            throw new FileAccessException("read-only", "files.mode");
        }
        if (!this.caller.mayWrite) {
            throw new FileAccessException("read-only", "dashboard");
        }
    }

    void requireRestore() throws FileAccessException {
        // Restoring depends only on the caller's mayRestore flag, and a refusal carries the reason
        // premium.
        if (!this.caller.mayRestore) {
            throw new FileAccessException("premium", "versions");
        }
    }

    /** Escaping and hidden paths refuse. */
    Path mayRead(final String relative) throws FileAccessException {
        // Reads get only the sandbox checks, so code files and essential files stay readable.
        return this.fence.resolve(relative);
    }

    boolean mayRead(final Path path) {
        // Silent counterpart for visitors: a path that escapes through a link or lands in a hidden
        // directory gives false instead of throwing.
        return this.fence.isVisible(path);
    }

    /**
     * Destination of a create, write or new upload: sandboxed, not hidden, with no ambiguous
     * component names, and — with code disabled — not a code file, case-insensitively.
     */
    Path mayCreate(final String relative) throws FileAccessException {
        // Resolving first means escape and hidden checks run before the name checks, and the
        // caller gets the spelled candidate rather than its real form.
        final Path target = this.fence.resolve(relative);
        mayCreate(target);
        return target;
    }

    void mayCreate(final Path target) throws FileAccessException {
        // Passing true adds the ambiguous-name checks that a removal skips.
        checkCode(target, true);
    }

    Path mayModify(final String relative) throws FileAccessException {
        // Overwriting takes exactly the creation gate, so with code disabled an existing code file
        // can still be read but cannot be rewritten.
        return mayCreate(relative);
    }

    /**
     * With code disabled, refuses content that opens with a ZIP signature or carries a ZIP
     * end-of-central-directory record near its end, whatever its name says.
     */
    void checkContent(final byte[] data) throws FileAccessException {
        // With code allowed, no content is inspected at all.
        if (this.current.allowCode()) {
            return;
        }
        // The ZIP local-file header is P, K, 3, 4, and an empty archive starts with its end record
        // P, K, 5, 6.
        if (data.length >= 4 && data[0] == 'P' && data[1] == 'K'
                && ((data[2] == 3 && data[3] == 4) || (data[2] == 5 && data[3] == 6))) {
            throw new FileAccessException("code", "content");
        }
        // Passing data.length searches the last EOCD_SEARCH bytes of the whole buffer, which
        // catches an archive behind a stub whose first bytes are not PK.
        if (endsLikeAnArchive(data, data.length)) {
            throw new FileAccessException("code", "content");
        }
    }

    /** The first piece of a file being uploaded: refused when it opens like a ZIP archive. */
    void checkUploadStart(final byte[] head) throws FileAccessException {
        // Only the head exists at this point, and the tail is checked by refusesUpload once the
        // file is stored.
        if (!this.current.allowCode() && isArchive(head)) {
            throw new FileAccessException("code", "content");
        }
    }

    /**
     * How far from the end an end-of-central-directory record can start: its 22 bytes plus the
     * longest comment it may carry.
     */
    private static final int EOCD_SEARCH = 0xFFFF + 22;

    /** Whether an uploaded file, already written, is an archive that has to be refused. */
    boolean refusesUpload(final File file) throws IOException {
        // Returns before touching the file when code is allowed. Otherwise it reads at most 4 head
        // bytes and 65,557 tail bytes, and an IOException from either read reaches the caller.
        return !this.current.allowCode() && looksLikeAnArchive(file);
    }

    /** Target of a deletion — the root, hidden, essential and code paths refuse. */
    Path mayRemove(final String relative) throws FileAccessException {
        final Path target = this.fence.resolve(relative);
        // The order decides the reason: a root, hidden or essential target reports forbidden with
        // the requested string before any code check reports code with the file name.
        requireMovable(target, relative);
        requireNotCode(target);
        return target;
    }

    void requireMovable(final Path absolute, final String requested)
            throws FileAccessException {
        // holdsHidden is true when a hidden entry lies at or below the path, so a parent of the
        // data directory cannot be removed. isEssential adds level.dat and world folders.
        if (absolute.equals(this.fence.root()) || this.fence.holdsHidden(absolute)
                || isEssential(this.fence, absolute)) {
            throw new FileAccessException("forbidden", requested);
        }
    }

    /** A hidden or essential source refuses. */
    void requireCopyable(final Path absolute, final String requested)
            throws FileAccessException {
        // The root is still refused here, because holdsHidden counts the root as holding hidden
        // paths, and no code test is made on the source.
        if (this.fence.holdsHidden(absolute) || isEssential(this.fence, absolute)) {
            throw new FileAccessException("forbidden", requested);
        }
    }

    void requireNotCode(final Path absolute) throws FileAccessException {
        // Passing false skips the ambiguous-name checks, so files with trailing dots or spaces
        // stay removable while the code checks still run.
        checkCode(absolute, false);
    }

    /** Whether a folder being moved holds code, where it is now or where it would land. */
    boolean movesCode(final Path from, final Path into) throws IOException {
        // A plain file or a link is never walked. Only a real directory, with code disabled, gets
        // a full subtree walk.
        return !this.current.allowCode() && Files.isDirectory(from,
                LinkOption.NOFOLLOW_LINKS) && holdsCode(this.fence, from, into);
    }

    // ---------------------------------------------------------------------------------------------
    // Silent forms, for searches and bulk actions
    // ---------------------------------------------------------------------------------------------

    boolean mayRemoveInside(final Path absolute) {
        // The entry's own extension is not tested here, any folder holding level.dat is excluded,
        // and the code-path test uses the spelled path rather than the canonical one.
        return this.fence.isVisible(absolute) && !isWorld(absolute) && (this.current.allowCode()
                || !FileSandbox.isCodePath(this.fence.relative(absolute)));
    }

    boolean mayRemoveFile(final Path file) {
        // && binds tighter than ||, so with code disabled both the name and the location must
        // pass. A foo.jar anywhere, or any file under mods/, is filtered out.
        return this.fence.isVisible(file)
                && (this.current.allowCode() || !FileSandbox.isCode(file.getFileName().toString())
                        && !FileSandbox.isCodePath(this.fence.relative(file)));
    }

    boolean mayCopyInside(final Path folder, final Path absolute) {
        // Only the folder's visibility is tested, and the entry is judged as code at its source
        // location.
        return this.fence.isVisible(folder) && (this.current.allowCode()
                || !FileSandbox.isCodePath(this.fence.relative(absolute)));
    }

    boolean mayCopyFile(final Path file, final Path destination) {
        // The destination is where the file begins to count as code.
        return this.fence.isVisible(file)
                && (this.current.allowCode() || !FileSandbox.isCode(file.getFileName().toString())
                        && !FileSandbox.isCodePath(this.fence.relative(destination)));
    }

    // ---------------------------------------------------------------------------------------------
    // The decisions themselves
    // ---------------------------------------------------------------------------------------------

    private void checkCode(final Path absolute, final boolean creating) throws FileAccessException {
        // getFileName is null for a root path, so the name falls back to an empty string instead
        // of throwing.
        final String name = absolute.getFileName() == null ? "" : absolute.getFileName().toString();
        // Creation-only, so a deletion can still reach files with such names.
        if (creating) {
            if (FileSandbox.isAmbiguousName(name)) {
                throw new FileAccessException("bad-request", "name");
            }
        }
        // Every component of the new path, not only its name.
        if (creating) {
            // For example, creating logs./today.txt is refused with name, even though today.txt is
            // fine, because Windows would trim the component logs. to logs.
            for (final String part : this.fence.relative(absolute).split("/")) {
                if (FileSandbox.isAmbiguousName(part)) {
                    throw new FileAccessException("bad-request", "name");
                }
            }
        }
        // The name checks above apply even with code allowed, and only the code classification is
        // switched off.
        if (this.current.allowCode()) {
            return;
        }
        // Also the canonical form, so a path reaching a code folder through links counts.
        if (FileSandbox.isCode(name) || FileSandbox.isCodePath(this.fence.relative(absolute))
                || FileSandbox.isCodePath(this.fence.realRelative(absolute))) {
            // The reason carries only the bare name, for example code with plugin.jar, not the
            // path.
            throw new FileAccessException("code", name);
        }
    }

    static boolean isEssential(final FileSandbox fence, final Path absolute) {
        // Files.isDirectory follows links here, so a link to a world folder counts as essential
        // too.
        if (Files.isDirectory(absolute)) {
            // A top-level plugins, config, mods or world-prefixed folder, or a folder at any depth
            // that holds level.dat.
            return isEssentialFolder(fence.relative(absolute)) || isWorld(absolute);
        }
        // A regular file named level.dat, in any case and at any depth, is essential, but a
        // directory of that name is not.
        return absolute.getFileName() != null && absolute.getFileName().toString()
                .equalsIgnoreCase("level.dat")
                && Files.isRegularFile(absolute);
    }

    /** Detection by content, never by directory name. */
    static boolean isWorld(final Path directory) {
        // Only a regular file directly inside counts: backups/old becomes a world once
        // backups/old/level.dat exists.
        return Files.isRegularFile(directory.resolve("level.dat"));
    }

    static boolean isEssentialFolder(final String relative) {
        // Only top-level names qualify, so config/plugins is ordinary, while a top-level
        // worldbackup counts through the world prefix.
        if (relative.contains("/")) {
            return false;
        }
        final String lower = relative.toLowerCase(Locale.ROOT);
        return lower.equals("plugins") || lower.equals("config") || lower.equals("mods")
                || lower.startsWith("world");
    }

    /** True when any file below the folder is code, where it is or where it would land. */
    private static boolean holdsCode(final FileSandbox fence, final Path folder,
            final Path destination) throws IOException {
        // A one-element array lets the anonymous visitor record the answer, since the locals it
        // captures must be effectively final.
        final boolean[] found = {false};
        Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
                final String arriving =
                        fence.relative(destination.resolve(folder.relativize(file).toString()));
                if (FileSandbox.isCode(file.getFileName().toString())
                        || FileSandbox.isCodePath(fence.relative(file))
                        || FileSandbox.isCodePath(arriving)) {
                    // The first match ends the walk.
                    found[0] = true;
                    return FileVisitResult.TERMINATE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException e) {
                // Entries the walk cannot open are skipped, so they never count as code.
                return FileVisitResult.CONTINUE;
            }
        });
        return found[0];
    }

    /** Whether the bytes open with a ZIP local-file or end-of-central-directory signature. */
    static boolean isArchive(final byte[] head) {
        if (head.length >= 4 && head[0] == 'P' && head[1] == 'K'
                && ((head[2] == 3 && head[3] == 4) || (head[2] == 5 && head[3] == 6))) {
            return true;
        }
        return false;
    }

    /**
     * Whether an end-of-central-directory signature sits among the last bytes, where an archive
     * hidden behind a stub keeps it.
     */
    static boolean endsLikeAnArchive(final byte[] data, final int length) {
        // For a 100,000-byte buffer the scan runs from index 99,978 down to 34,443 (100,000 −
        // 65,557). Starting at length − 22 fits the 22-byte record and keeps i + 3 in range, and
        // buffers under 22 bytes never match.
        final int from = Math.max(0, length - EOCD_SEARCH);
        for (int i = length - 22; i >= from; i--) {
            if (data[i] == 'P' && data[i + 1] == 'K' && data[i + 2] == 5 && data[i + 3] == 6) {
                return true;
            }
        }
        return false;
    }

    /** Checks a stored file's head, then reads only its tail for an end record. */
    static boolean looksLikeAnArchive(final File file) throws IOException {
        // The cheap 4-byte head check comes first.
        if (startsLikeAnArchive(file)) {
            return true;
        }
        final long size = file.length();
        // Math.min caps the read at 65,557 bytes, so the int cast cannot overflow even for very
        // large files.
        final int length = (int) Math.min(size, EOCD_SEARCH);
        final byte[] tail = new byte[length];
        final RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            // Seeking to size − length reads exactly the last length bytes, which for a file
            // smaller than the window is the whole file from offset 0.
            in.seek(size - length);
            in.readFully(tail);
        } finally {
            in.close();
        }
        return endsLikeAnArchive(tail, length);
    }

    /** Which header opens the stored file — a name is only a hint of it. */
    private static boolean startsLikeAnArchive(final File file) throws IOException {
        final byte[] head = new byte[4];
        final InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            // read may return fewer bytes than asked, so the loop continues until all four arrive.
            // Hitting end of stream first means the file is too short to open like an archive, and
            // finally still closes the stream.
            while (read < head.length) {
                final int count = in.read(head, read, head.length - read);
                if (count < 0) {
                    return false;
                }
                read += count;
            }
        } finally {
            in.close();
        }
        return isArchive(head);
    }

}
