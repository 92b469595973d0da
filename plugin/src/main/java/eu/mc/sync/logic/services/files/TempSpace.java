/*
 * The file manager's temporary folders (archives being handed out, partial uploads) under the
 * work folder, how many bytes they hold, and how much free space a disk must keep. Callers create
 * the folders themselves; without a work folder there are none.
 */
package eu.mc.sync.logic.services.files;

import java.io.File;

/** Temporary folders below {@code <work folder>/temp}, and the disk headroom they must leave. */
final class TempSpace {

    private static final long MIB = 1024L * 1024L;

    /** Null when there is no work folder. */
    private final File root;

    TempSpace(File workFolder) {
        this.root = workFolder == null ? null : new File(workFolder, "temp");
    }

    /** The named temp folder, not yet created; null without a work folder. */
    File folder(String name) {
        return root == null ? null : new File(root, name);
    }

    /** The bytes all temp folders hold right now. */
    long used() {
        return size(root);
    }

    private static long size(File file) {
        if (file == null) return 0;
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long sum = 0;
        for (File child : children) sum += size(child);
        return sum;
    }

    /**
     * The space to leave free on the disk holding {@code disk}: a twentieth of the disk, at least
     * 256 MiB and at most 2 GiB, so the server itself never runs out because of the file manager.
     */
    static long reserve(File disk) {
        return Math.min(2048 * MIB, Math.max(256 * MIB, disk.getTotalSpace() / 20));
    }
}
