/*
 * Packs the files under the requested paths into one ZIP in the temp space's archives folder and
 * returns a token by which the archive is later fetched or discarded. create checks the paths and
 * reserves a byte budget under the archives lock, then packs outside the lock and gives the
 * reservation back whatever the outcome. pack registers the finished file in the token map. The
 * map, the packing set and promised are all guarded by the archives map's monitor, and expire runs
 * on each create and fetch.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZIP archives of the requested paths, packed into the temp space and handed out by token.
 * An archive is kept for {@link #TTL_MILLIS} after its last use. Its size is bounded by
 * {@link #MAX_BYTES} and by the free room of the temp space; files that are already packed
 * are stored with the fastest compression level.
 */
final class FileArchives {

    static final long TTL_MILLIS = 30L * 60 * 1000;
    /**
     * 4 GiB; caps one archive's source bytes and also what temp.used() plus promised may reach
     * when room is quoted.
     */
    static final long MAX_BYTES = 4L * 1024 * 1024 * 1024;
    /** Archives that may be packed at the same time. */
    static final int AT_ONCE = 2;

    private final TempSpace temp;
    private final Map<String, Archive> archives = new HashMap<>();
    /** The callers whose archive is being packed; one each. */
    final Set<String> packing = new HashSet<>();
    /** The bytes reserved for archives in hand but not yet delivered; included when quoting room. */
    private long promised;

    FileArchives(final TempSpace temp) {
        this.temp = temp;
    }

    FileFrame create(final FileFrame request, final FilePolicy policy,
                     final FileOperations.Caller caller) throws IOException, FileAccessException {
        final File folder = temp.folder("archives");
        if (folder == null) {
            throw new FileAccessException(FileAccessException.DISABLED, "no work folder");
        }
        // Expired archives are deleted before any check, even when this request then fails.
        expire();
        final List<Path> roots = new ArrayList<>();
        for (final String path : FileTools.strings(request.header().get("paths"))) {
            // mayRead maps each requested path to a Path and may itself throw; a path that passes
            // but does not exist ends the whole request, so no partial archive is made.
            final Path target = policy.mayRead(path);
            if (!Files.exists(target)) {
                throw new FileAccessException(FileAccessException.NOT_FOUND, path);
            }
            roots.add(target);
        }
        if (roots.isEmpty()) {
            throw new FileAccessException(FileAccessException.BAD_REQUEST, "nothing to pack");
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create archive folder");
        }
        final long budget;
        synchronized (archives) {
            // One packing run per caller name and at most AT_ONCE overall; a second request while
            // one is running gets busy instead of waiting.
            if (packing.contains(caller.name) || packing.size() >= AT_ONCE) {
                throw new FileAccessException(FileAccessException.BUSY, "archive");
            }
            // Room is the smaller of what the 4 GiB limit leaves after temp use and other runs'
            // reservations, and the disk's usable space minus its reserve: 1 GiB used and 2 GiB
            // promised leave 1 GiB, so with 10 GiB free on disk the budget is 1 GiB.
            final long room = Math.min(MAX_BYTES - temp.used() - promised,
                    folder.getUsableSpace() - TempSpace.reserve(folder));
            if (room <= 0) {
                throw new FileAccessException(FileAccessException.NO_SPACE, null);
            }
            // A budget below MAX_BYTES means room, not the cap, bounded this run; pack uses that
            // to choose between no-space and too-large.
            budget = Math.min(MAX_BYTES, room);
            packing.add(caller.name);
            promised += budget;
        }
        // The reservation is held only while packing; the finally returns it even when pack
        // throws.
        try {
            return pack(request, policy, roots, folder, budget);
        } finally {
            synchronized (archives) {
                packing.remove(caller.name);
                promised -= budget;
            }
        }
    }

    /**
     * Writes the archive under a fresh token name and registers it only after the stream closed
     * cleanly; any failure deletes the partial file.
     */
    private FileFrame pack(final FileFrame request, final FilePolicy policy,
                           final List<Path> roots, final File folder, final long budget)
            throws IOException, FileAccessException {
        final String token = FileTools.token();
        final File target = new File(folder, token + ".zip");
        // A one-slot array so the visitor below can add to the running total of source bytes.
        final long[] total = {0};
        // Entry names already written; a name met again under a later root is packed once.
        final Set<String> names = new HashSet<>();
        final FileSandbox sandbox = policy.fence();
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
        boolean finished = false;
        try {
            for (final Path root : roots) {
                // A root with no parent is its own base, so its entries are named from inside it.
                final Path base = root.getParent() == null ? root : root.getParent();
                // Entry names are relative to the root's parent, so they keep the root's own name.
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
                            throws IOException {
                        // A directory the policy refuses is left out together with everything
                        // under it.
                        if (!policy.mayRead(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        final String name = base.relativize(dir).toString().replace(File.separatorChar, '/');
                        // An empty name means the directory is the base itself, which gets no
                        // entry.
                        if (!name.isEmpty() && names.add(name + "/")) {
                            zip.putNextEntry(new ZipEntry(name + "/"));
                            zip.closeEntry();
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
                            throws IOException {
                        // Refused files and upload part files are skipped and do not count toward
                        // the budget.
                        if (!policy.mayRead(file) || FileUploads.isPart(file.getFileName().toString())) {
                            return FileVisitResult.CONTINUE;
                        }
                        final String name = base.relativize(file).toString().replace(File.separatorChar, '/');
                        if (!names.add(name)) {
                            return FileVisitResult.CONTINUE;
                        }
                        // The size comes from the file attributes and is counted before any bytes
                        // are copied; the exception's message text is how the catch below
                        // recognises this case.
                        total[0] += attrs.size();
                        if (total[0] > budget) {
                            throw new IOException("archive too large");
                        }
                        final ZipEntry entry = new ZipEntry(name);
                        entry.setTime(attrs.lastModifiedTime().toMillis());
                        // The level applies to entries written after it, so it is set per file: 1
                        // for already packed formats, 6 otherwise.
                        if (FileTools.isPacked(file.getFileName().toString())) {
                            zip.setLevel(1);
                        } else {
                            zip.setLevel(6);
                        }
                        // Masked files are packed with their secrets masked.
                        if (sandbox.isMasked(file)) {
                            // The whole file is read into memory so it can be masked before it is
                            // written.
                            zip.putNextEntry(entry);
                            zip.write(SecretFiles.mask(sandbox.realRelative(file), Files.readAllBytes(file)));
                            zip.closeEntry();
                            return FileVisitResult.CONTINUE;
                        }
                        zip.putNextEntry(entry);
                        final InputStream in;
                        // A file that cannot be opened stays in the archive as an empty entry.
                        try {
                            in = new BufferedInputStream(new FileInputStream(file.toFile()));
                        } catch (final IOException ignored) {
                            zip.closeEntry();
                            return FileVisitResult.CONTINUE;
                        }
                        try {
                            FileTools.copy(in, zip);
                        } finally {
                            in.close();
                        }
                        zip.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(final Path file, final IOException exc) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            zip.close();
            finished = true;
        } catch (final IOException e) {
            if ("archive too large".equals(e.getMessage())) {
                // Over budget means no-space when room cut the budget, say 1 GiB of 4, and
                // too-large when the full cap applied.
                throw new FileAccessException(budget < MAX_BYTES
                        ? FileAccessException.NO_SPACE : FileAccessException.TOO_LARGE, null);
            }
            throw e;
        } finally {
            // On any failure, runtime ones included, the stream is closed quietly and the partial
            // file deleted; nothing has been registered yet.
            if (!finished) {
                try {
                    zip.close();
                } catch (final IOException | RuntimeException ignored) {
                }
                FileTools.delete(target);
            }
        }
        synchronized (archives) {
            archives.put(token, new Archive(target, System.currentTimeMillis() + TTL_MILLIS));
        }
        final JsonObject answer = request.answer();
        answer.addProperty("token", token);
        answer.addProperty("size", target.length());
        return new FileFrame(answer);
    }

    /**
     * Drops expired archives, then looks up the token and pushes its expiry 30 minutes forward, so
     * an archive in use keeps living; an unknown or expired token gives not-found.
     */
    File file(final String token) throws FileAccessException {
        expire();
        synchronized (archives) {
            final Archive archive = archives.get(token);
            if (archive == null) {
                throw new FileAccessException(FileAccessException.NOT_FOUND, "archive");
            }
            archive.expires = System.currentTimeMillis() + TTL_MILLIS;
            return archive.file;
        }
    }

    void discard(final String token) {
        synchronized (archives) {
            // A null token, or one not in the map, is ignored.
            final Archive archive = token == null ? null : archives.remove(token);
            if (archive != null) {
                FileTools.delete(archive.file);
            }
        }
    }

    void expire() {
        final long now = System.currentTimeMillis();
        synchronized (archives) {
            final Iterator<Map.Entry<String, Archive>> it = archives.entrySet().iterator();
            while (it.hasNext()) {
                final Archive archive = it.next().getValue();
                // Only archives strictly past their expiry go; removal through the iterator lets
                // the loop continue.
                if (archive.expires < now) {
                    FileTools.delete(archive.file);
                    it.remove();
                }
            }
        }
    }

    /** Deletes whatever is left in the archive folder. */
    void removeLeftovers() {
        final File folder = temp.folder("archives");
        final File[] leftovers = folder == null ? null : folder.listFiles();
        if (leftovers != null) {
            for (final File leftover : leftovers) {
                FileTools.delete(leftover);
            }
        }
    }

    private static final class Archive {
        final File file;
        long expires;

        Archive(final File file, final long expires) {
            this.file = file;
            this.expires = expires;
        }
    }
}
