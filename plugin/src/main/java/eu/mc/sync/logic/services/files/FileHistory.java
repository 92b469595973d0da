/*
 * Keeps bounded copies of files before they are overwritten, one folder per path, and trims them
 * by count, age and total size. keep copies a file, prunes that path's folder and updates a
 * running byte total; when the total is unknown or over the cap it forces a sweep, which walks
 * every folder, recounts and deletes the oldest copies across all paths. A null directory makes
 * every method do nothing. keep and sweep share the total under the object's lock, while versions
 * and version only read the disk.
 */
package eu.mc.sync.logic.services.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Saved predecessors of overwritten files, by path. {@link #keep} stores a copy of the file;
 * {@link #versions} lists what is there, {@link #version} opens one.
 *
 * Each path gets a folder named by the SHA-1 of the path, holding the path itself in a file
 * named {@code path} and one {@code <time>.bak} copy per version.
 */
public final class FileHistory {

    /** The most recent versions kept per path. */
    static final int KEEP = 10;
    /** The largest file that is kept. */
    static final long MAX_FILE_BYTES = 5L * 1024 * 1024;
    /** How long a version is kept; past this it goes, whatever the count. */
    static final long MAX_AGE_MILLIS = 30L * 24 * 60 * 60 * 1000;
    /** The room the whole history may fill. */
    static final long MAX_TOTAL_BYTES = 256L * 1024 * 1024;
    /** The least time between two unforced sweeps. */
    static final long SWEEP_MILLIS = 60L * 60 * 1000;

    private final File directory;
    private final long maxTotal;
    /**
     * Integer division comes first: with the 256 MiB default, 268435456 / 10 = 26843545, times 9 =
     * 241591905 bytes.
     */
    private final long trimTo;
    /** Size of what is on disk, from the last sweep on plus the saves since; -1 until first swept. */
    private long total = -1;
    /**
     * When the last sweep started; read only by sweep's rate check.
     */
    private long lastSweep;

    public FileHistory(final File directory) {
        this(directory, MAX_TOTAL_BYTES);
    }

    FileHistory(final File directory, final long maxTotal) {
        this.directory = directory;
        this.maxTotal = maxTotal;
        // Trimming goes down to nine tenths of the cap.
        this.trimTo = maxTotal / 10 * 9;
    }

    /** One stored version, named by the moment it was taken. */
    public static final class Version {
        public final long time;
        public final long size;

        Version(final long time, final long size) {
            this.time = time;
            this.size = size;
        }
    }

    /** Store {@code file} as a version of {@code path}. Files above {@link #MAX_FILE_BYTES} are not kept. */
    public synchronized boolean keep(final String path, final File file) {
        // Refusals, a missing or too large file included, return false without touching the disk.
        if (directory == null || !file.isFile() || file.length() > MAX_FILE_BYTES) {
            return false;
        }
        try {
            final File folder = folder(path);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return false;
            }
            // Rewritten on every save; since the folder's name is a hash, this note is the only
            // record of which path it belongs to.
            Files.write(new File(folder, "path").toPath(), path.getBytes(StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            File copy = new File(folder, now + ".bak");
            // Two saves in the same millisecond would share a name, so the stamp is bumped until
            // it is free: with 1000.bak taken the copy becomes 1001.bak.
            while (copy.exists()) {
                ++now;
                copy = new File(folder, now + ".bak");
            }
            // COPY_ATTRIBUTES carries the modification time over to the copy.
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            // Net change: the new copy minus what the prune removed.
            final long added = copy.length() - prune(folder, now);
            // The short circuit leaves total untouched while it is still -1; the forced sweep then
            // sets it from the disk, as it also does when the addition crosses the cap.
            if (total < 0 || (total += added) > maxTotal) {
                sweep(true);
            }
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    /** The stored versions of {@code path}, newest first. */
    public List<Version> versions(final String path) {
        if (directory == null) {
            return Collections.emptyList();
        }
        final List<Version> versions = new ArrayList<>();
        // A path never saved has no folder, and backups then gives an empty list.
        for (final File version : backups(folder(path))) {
            versions.add(new Version(time(version), version.length()));
        }
        return versions;
    }

    /** The stored copy of {@code path} taken at {@code version}, or null when no such. */
    public File version(final String path, final long version) {
        if (directory == null) {
            return null;
        }
        final File copy = new File(folder(path), version + ".bak");
        // The version is matched by its exact time stamp, as listed by versions.
        return copy.isFile() ? copy : null;
    }

    /**
     * Walks the history: versions past their age or count go first, then, if what is left is
     * still above the cap, the oldest files go until it is down to nine tenths of it. Outside
     * {@code force}, runs at most once per {@link #SWEEP_MILLIS} once the total is known.
     */
    public synchronized void sweep(final boolean force) {
        final long time = System.currentTimeMillis();
        // The first call always runs because total starts at -1.
        if (directory == null || (!force && total >= 0 && time - lastSweep < SWEEP_MILLIS)) {
            return;
        }
        lastSweep = time;
        final File[] folders = directory.listFiles();
        final List<File> kept = new ArrayList<>();
        long sum = 0;
        if (folders != null) {
            for (final File folder : folders) {
                if (!folder.isDirectory()) {
                    continue;
                }
                // Pruning each folder first means the sum below counts only what survives count
                // and age.
                prune(folder, time);
                final List<File> backups = backups(folder);
                for (final File backup : backups) {
                    kept.add(backup);
                    sum += backup.length();
                }
                // A folder with no versions left is removed.
                if (backups.isEmpty()) {
                    removeFolder(folder);
                }
            }
        }
        // Size trimming crosses paths, deleting the oldest stamps first: with cap 100, trimTo 90,
        // sum 120 and oldest sizes 20 and 15, the sum drops to 100, then 85, and the loop stops.
        if (sum > maxTotal) {
            final File[] oldestFirst = kept.toArray(new File[0]);
            Arrays.sort(oldestFirst, (a, b) -> Long.compare(time(a), time(b)));
            for (final File backup : oldestFirst) {
                if (sum <= trimTo) {
                    break;
                }
                final long size = backup.length();
                // A file that could not be deleted is not subtracted, so the loop moves on to the
                // next one.
                if (remove(backup)) {
                    sum -= size;
                }
                final File folder = backup.getParentFile();
                if (backups(folder).isEmpty()) {
                    removeFolder(folder);
                }
            }
        }
        // The counted sum replaces the running total, correcting any drift from keep's estimates.
        total = sum;
    }

    /** Drops the versions past the count or past their age; returns the bytes removed. */
    private static long prune(final File folder, final long now) {
        long removed = 0;
        final List<File> backups = backups(folder);
        // backups comes newest first, so indexes from KEEP on are the oldest; age is measured
        // against now, which keep passes as the new copy's stamp.
        for (int i = 0; i < backups.size(); i++) {
            final File backup = backups.get(i);
            if (i >= KEEP || now - time(backup) > MAX_AGE_MILLIS) {
                final long size = backup.length();
                if (remove(backup)) {
                    removed += size;
                }
            }
        }
        return removed;
    }

    /** Deletes a file, or schedules it for deletion at exit when that fails. */
    private static boolean remove(final File file) {
        if (file.delete()) {
            return true;
        }
        // Returns false so callers do not count the bytes as freed.
        file.deleteOnExit();
        return false;
    }

    /** Removes the path note of a folder, then the folder itself once it is empty. */
    private static void removeFolder(final File folder) {
        final File pathNote = new File(folder, "path");
        if (pathNote.isFile()) {
            remove(pathNote);
        }
        final String[] rest = folder.list();
        // A folder holding anything besides versions and the path note is left in place.
        if (rest != null && rest.length == 0) {
            remove(folder);
        }
    }

    private static List<File> backups(final File folder) {
        final File[] files = folder.listFiles();
        if (files == null) {
            return Collections.emptyList();
        }
        final List<File> backups = new ArrayList<>();
        for (final File file : files) {
            // The suffix test comes first so time() only sees names ending in .bak; a stem that is
            // not a positive number, as in x.bak, is ignored.
            if (file.getName().endsWith(".bak") && time(file) > 0) {
                backups.add(file);
            }
        }
        final File[] sorted = backups.toArray(new File[0]);
        // Newest first, by the number in the name, not by the file's modification time.
        Arrays.sort(sorted, (a, b) -> Long.compare(time(b), time(a)));
        return Arrays.asList(sorted);
    }

    private static long time(final File backup) {
        final String name = backup.getName();
        try {
            // Strips the four-character suffix, so 1234.bak gives 1234.
            return Long.parseLong(name.substring(0, name.length() - ".bak".length()));
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    private File folder(final String path) {
        // Hashing turns any path, whatever its length or characters, into a fixed-length folder
        // name, the same one each time.
        return new File(directory, sha1(path));
    }

    private static String sha1(final String text) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return FileHashes.hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException("SHA-1 missing from this JVM", e);
        }
    }
}
