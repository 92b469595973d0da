/*
 * Measures system memory for a status report from up to three sources, tried in order:
 * /proc/meminfo for the host, the memory cgroup the process sits in, and the JVM's
 * OperatingSystemMXBean as a last resort. read(Files, boolean) drives the flow. It calls meminfo,
 * then cgroup, which parses /proc/self/cgroup and hands the chosen hierarchy to walk, then
 * managementBean, and finally clamps the combined result into a Reading. All file access goes
 * through the Files interface, so REAL is the only part that touches the disk and any other Files
 * can feed fixed text instead. Every helper signals "not measurable" with -1 or null rather than
 * throwing.
 */
package eu.mc.sync.logic.services.status;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * Misst, wie viel RAM das Hostsystem belegt hat, oder, wenn ein cgroup-Limit enger ist,
 * wie viel davon innerhalb dieses Limits belegt ist.
 */
public final class HostMemory {

    /**
     * Ab diesem Wert gilt ein cgroup-Limit als "kein Limit".
     */
    static final long UNLIMITED_V1 = 0x3FFF_FFFF_FFFF_FFFFL;

    /**
     * Seitencache bis zu dieser Groesse wird beim gehaltenen RAM nicht als freigebbar abgezogen.
     */
    public static final long CACHE_FLOOR = 256 * 1024 * 1024;

    /**
     * Fixed charset for decoding /proc and /sys text in REAL.read, independent of the platform
     * default.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Der Lese-Zugriff: alles, was HostMemory aus dem Dateisystem braucht, geht hier durch.
     */
    interface Files {

        /**
         * @return Inhalt der Datei oder null, wenn sie fehlt oder unlesbar ist
         */
        String read(String path);

        /**
         * Called with full paths to check whether a cgroup hierarchy or cgroup directory is
         * present before anything is read from it.
         */
        boolean exists(String absolutePath);

    }

    /**
     * Immutable result of one measurement; all values are in bytes, and -1 marks a value that
     * could not be determined.
     */
    public static final class Reading {

        /**
         * Das Limit, gegen das gemessen wird:
         * entweder das cgroup-Limit, in dem der Server lebt,
         * oder der physische RAM des Hosts; -1, wenn nichts von beidem bestimmbar war.
         */
        public final long systemTotal;

        /**
         * Belegt abzueglich dessen, was der Kernel unter Druck noch freigeben kann;
         * ohne messbare Reserve gleich {@link #systemUsed}.
         */
        public final long systemHeld;

        /**
         * Belegt ohne inaktiven Seitencache des cgroups bzw. gesamt minus verfuegbar; -1, wenn nicht messbar.
         */
        public final long systemUsed;

        /**
         * VmRSS des eigenen Prozesses in Bytes; -1, wenn nicht messbar.
         */
        public final long processRss;

        /**
         * Used where no separate held value exists, so held simply equals used.
         */
        Reading(long systemTotal, long systemUsed, long processRss) {
            this(systemTotal, systemUsed, processRss, systemUsed);
        }

        Reading(long systemTotal, long systemUsed, long processRss, long systemHeld) {
            this.systemTotal = systemTotal;
            this.systemUsed = systemUsed;
            this.processRss = processRss;
            this.systemHeld = systemHeld;
        }
    }

    /**
     * Filesystem-backed Files used by the public read(); it never throws, and turns IO and runtime
     * failures into null or false.
     */
    static final Files REAL = new Files() {
        @Override
        public String read(String path) {
            File file = new File(path);
            BufferedReader reader = null;
            try {
                // Liest nur bis etwa 64 KiB.
                reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), UTF8));
                StringBuilder text = new StringBuilder();
                String line;
                // The size check runs before each append, so reading stops once the text has
                // reached 64 KiB, with the line that crossed the mark still included; readLine
                // drops line ends, so every line is re-terminated with '\n', and an empty file
                // yields "" rather than null.
                while ((line = reader.readLine()) != null && text.length() < 64 * 1024) {
                    text.append(line).append('\n');
                }
                return text.toString();
            } catch (IOException ex) {
                return null;
            } catch (RuntimeException ex) {
                return null;
            } finally {
                // Closing in finally releases the stream on the null returns as well; a close
                // failure is ignored because the text is already built.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        public boolean exists(String absolutePath) {
            try {
                // Runtime exceptions from the check, such as a SecurityException, count as "does
                // not exist".
                return new File(absolutePath).exists();
            } catch (RuntimeException ex) {
                return false;
            }
        }
    };

    private HostMemory() {
    }

    /**
     * @return was der Host belegt; Wert -1 bedeutet: nicht messbar
     */
    public static Reading read() {
        // Uses the real filesystem with the JVM fallback enabled; LinkageError is caught alongside
        // runtime failures, so callers always get a Reading, with every value -1 at worst.
        try {
            return read(REAL, true);
        } catch (RuntimeException | LinkageError ex) {
            // Fehler beim Messen ergeben nur "nicht messbar".
            return new Reading(-1, -1, -1);
        }
    }

    /**
     * @param includeJvmFallback ob ohne cgroup und /proc auf den physischen RAM aus der Java API
     *                           zurueckgegriffen werden darf
     */
    static Reading read(Files files, boolean includeJvmFallback) {
        // total and systemUsed stay -1 unless a source produces a value.
        long total = -1;
        long systemUsed = -1;
        long[] host = meminfo(files.read("/proc/meminfo"));
        if (host != null) {
            total = host[0];
            // Host used is total minus available, e.g. 16 GiB total and 6 GiB available give 10
            // GiB used.
            systemUsed = host[0] - host[1];
        }
        // Ein cgroup-Limit gewinnt, wenn es enger ist als der Host.
        long systemHeld = -1;
        long[] limited = cgroup(files);
        // The cgroup replaces the host figures when no host total was found or when its limit is
        // smaller. For example, a 4 GiB limit on a 16 GiB host yields a total of 4 GiB with the
        // cgroup's used and held values. A limit above host RAM is ignored, and systemHeld then
        // stays -1.
        if (limited != null && (total <= 0 || limited[0] < total)) {
            total = limited[0];
            systemUsed = limited[1];
            systemHeld = limited[2];
        }
        // Weder /proc noch cgroup: Werte der JVM.
        if (total <= 0 && includeJvmFallback) {
            // Only reached when neither /proc/meminfo nor a cgroup limit gave a positive total;
            // used is again total minus free.
            long[] jvm = managementBean();
            if (jvm != null) {
                total = jvm[0];
                systemUsed = jvm[0] - jvm[1];
            }
        }
        // Normalizes the pair: no total makes both -1, a negative used becomes -1, and used is
        // capped at total so it never exceeds the limit reported with it.
        if (total <= 0) {
            total = -1;
            systemUsed = -1;
        } else if (systemUsed < 0) {
            systemUsed = -1;
        } else if (systemUsed > total) {
            systemUsed = total;
        }
        // Ohne messbare Reserve gilt der belegte Wert.
        systemHeld = total > 0 && systemHeld >= 0 ? Math.min(total, systemHeld) : systemUsed;
        // Held from the cgroup is kept only with a positive total and a non-negative value, capped
        // at total; otherwise it copies systemUsed, so a cgroup with unreadable usage ends with
        // held -1. RSS is read whatever source won.
        return new Reading(total, systemUsed, rss(files.read("/proc/self/status")), systemHeld);
    }

    /**
     * @return [Host gesamt, Host verfuegbar] in Bytes, oder null
     */
    static long[] meminfo(String text) {
        if (text == null) {
            return null;
        }
        // Both come back from kib already in bytes, or -1 when the key is missing or not a number.
        long total = kib(text, "MemTotal:");
        long available = kib(text, "MemAvailable:");
        // Ohne MemAvailable aus MemFree, Buffers und Cached schaetzen.
        if (available < 0) {
            long free = kib(text, "MemFree:");
            long buffers = kib(text, "Buffers:");
            long cached = kib(text, "Cached:");
            // The estimate needs at least MemFree, while a missing Buffers or Cached counts as 0;
            // e.g. MemFree 1000 kB, Buffers 200 kB and Cached 800 kB give 2000 kB available.
            if (free >= 0) {
                available = free + Math.max(0, buffers) + Math.max(0, cached);
            }
        }
        // A non-positive total or no availability figure makes meminfo unusable, so read() falls
        // through to the cgroup or JVM sources; available is capped at total so host used never
        // goes negative.
        if (total <= 0 || available < 0) {
            return null;
        }
        return new long[]{total, Math.min(total, available)};
    }

    /**
     * @return der RAM-Anteil des Prozesses in Bytes, oder -1, wenn nicht messbar
     */
    static long rss(String status) {
        if (status == null) {
            return -1;
        }
        // VmRSS is given in kB like meminfo, so kib converts it; zero or a missing entry counts as
        // not measurable.
        long rss = kib(status, "VmRSS:");
        return rss > 0 ? rss : -1;
    }

    /**
     * @return [Limit, belegt, gehalten] in Bytes, oder null, wenn kein memory-cgroup mit Limit
     *         gefunden wurde
     */
    static long[] cgroup(Files files) {
        // Each line names one hierarchy; when several lines match, the last v1 and the last v2
        // line win.
        String self = files.read("/proc/self/cgroup");
        if (self == null) {
            return null;
        }
        // Zeilen haben die Form "id:controller:pfad"; v2 steht als "0::pfad".
        String v2Path = null;
        String v1Path = null;
        for (String line : self.split("\n")) {
            int first = line.indexOf(':');
            // Lines without two colons are skipped. The controller list sits between the first and
            // second colon and the rest is the path, e.g. "4:memory:/docker/abc" gives controllers
            // "memory" and path "/docker/abc".
            int second = first < 0 ? -1 : line.indexOf(':', first + 1);
            if (second < 0) {
                continue;
            }
            String controllers = line.substring(first + 1, second);
            String path = line.substring(second + 1).trim();
            // The "0::" prefix is tested first, so a v2 line is never taken as v1.
            if (line.startsWith("0::")) {
                v2Path = path;
            } else if (isMemoryController(controllers)) {
                v1Path = path;
            }
        }
        // v1 nur, wenn der memory-Controller eingehaengt ist.
        if (v1Path != null && files.exists("/sys/fs/cgroup/memory/memory.limit_in_bytes")) {
            // v1 is preferred, but if no v1 level carries a limit, the code still falls through to
            // v2 when a "0::" line was seen.
            long[] v1 = walk(files, "/sys/fs/cgroup/memory", v1Path, false);
            if (v1 != null) {
                return v1;
            }
        }
        if (v2Path != null) {
            // v2 liegt direkt unter /sys/fs/cgroup oder, im Hybridmodus, unter unified.
            String base = files.exists("/sys/fs/cgroup/cgroup.controllers")
                ? "/sys/fs/cgroup" : "/sys/fs/cgroup/unified";
            // A cgroup.controllers file at the top level marks a pure v2 mount; otherwise the v2
            // tree is expected under unified.
            return walk(files, base, v2Path, true);
        }
        return null;
    }

    private static boolean isMemoryController(String controllers) {
        // Matches whole entries of the comma list, so "cpu,memory" matches but an entry that
        // merely contains the word does not.
        for (String controller : controllers.split(",")) {
            if ("memory".equals(controller)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return das engste gesetzte Limit auf dem Pfad bis zur Wurzel, mit den Werten aus der
     *         Stufe dieses Limits, oder null, wenn nirgends ein Limit gesetzt ist
     */
    private static long[] walk(Files files, String mount, String slicePath, boolean v2) {
        // Trailing slashes are removed so the path "/" becomes "", which is where the upward walk
        // ends.
        String path = slicePath == null ? "" : slicePath;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // Existiert der Pfad nicht, nur die Wurzel pruefen.
        if (!path.isEmpty() && !files.exists(mount + path)) {
            // A cgroup path not visible under the mount is replaced by "", so only the mount root
            // itself is read.
            path = "";
        }
        long limit = -1;
        String limitPath = null;
        // Visits each level from the leaf up to the mount root, e.g. "/a/b" reads mount+"/a/b",
        // then mount+"/a", then the mount itself, and keeps the smallest capped limit together
        // with the directory it came from.
        for (; ; ) {
            String mountPath = mount + path;
            long value = v2 ? number(files.read(mountPath + "/memory.max"))
                : number(files.read(mountPath + "/memory.limit_in_bytes"));
            // "max", unparseable text, zero and values at or above UNLIMITED_V1 do not count as a
            // limit.
            boolean capped = value > 0 && value < UNLIMITED_V1;
            if (capped && (limit < 0 || value < limit)) {
                limit = value;
                limitPath = mountPath;
            }
            if (path.isEmpty()) {
                break;
            }
            int slash = path.lastIndexOf('/');
            // A slash at index 0, or no slash at all, means the next level is the root.
            path = slash <= 0 ? "" : path.substring(0, slash);
        }
        if (limitPath == null) {
            return null;
        }
        // Usage is read from the directory that held the smallest limit, so limit and usage
        // describe the same cgroup level.
        long used = v2 ? number(files.read(limitPath + "/memory.current")) :
            number(files.read(limitPath + "/memory.usage_in_bytes"));
        if (used < 0) {
            // With the limit known but not the usage, used and held are both -1.
            return new long[]{limit, -1, -1};
        }
        // Inaktiven Seitencache abziehen, den der Kernel freigeben kann.
        String stats = files.read(limitPath + "/memory.stat");
        long cache = v2 ? statValue(stats, "inactive_file") :
            statValue(stats, "total_inactive_file");
        // Used excludes inactive file cache only when that figure is positive and below usage;
        // otherwise raw usage is kept.
        long systemUsed = cache > 0 && cache < used ? used - cache : used;
        long fileCache = v2 ? statValue(stats, "file") :
            statValue(stats, "total_cache");
        long shmem = v2 ? statValue(stats, "shmem") :
            statValue(stats, "total_shmem");
        // Freigebbar ist Seitencache ohne shmem, abzueglich CACHE_FLOOR.
        long cachePressure = Math.max(0, fileCache - Math.max(0, shmem) - CACHE_FLOOR);
        // Held subtracts reclaimable page cache, meaning file cache minus shared memory minus
        // CACHE_FLOOR, never below zero. For example, usage of 3 GiB with 1 GiB of file cache and
        // no shmem gives a pressure of 768 MiB and a held value of 2.25 GiB. Without a file
        // figure, held equals used.
        long held = fileCache < 0
            ? systemUsed : Math.max(0, used - cachePressure);
        // Both used and held are capped at the limit.
        return new long[]{limit, Math.min(systemUsed, limit),
            Math.min(held, limit)};
    }

    /**
     * Parses a single-value file; null, blank, "max" and unparseable text all yield -1.
     */
    private static long number(String value) {
        if (value == null) {
            return -1;
        }
        value = value.trim();
        // memory.max meldet "max" statt einer Zahl.
        if (value.isEmpty() || "max".equals(value)) {
            return -1;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * memory.stat: eine Zeile "name wert" pro Eintrag.
     */
    private static long statValue(String stats, String key) {
        if (stats == null) {
            return -1;
        }
        // Only the first line whose name equals the key exactly counts, so "file" does not match
        // "file_mapped"; missing stats or a missing key give -1.
        for (String line : stats.split("\n")) {
            int space = line.indexOf(' ');
            if (space > 0 && key.equals(line.substring(0, space))) {
                return number(line.substring(space + 1));
            }
        }
        return -1;
    }

    private static long kib(String text, String key) {
        // Der Schluessel steht am Textanfang oder am Anfang einer Zeile; Werte in kB.
        int at = text.startsWith(key) ? 0 : text.indexOf("\n" + key);
        if (at < 0) {
            return -1;
        }
        int start = at + (at == 0 ? 0 : 1);
        start += key.length();
        int end = text.indexOf('\n', start);
        // Example: "MemTotal:       16384 kB" becomes "16384" after trimming and dropping the
        // unit, returned as 16384 * 1024 bytes; a value without "kB" is still multiplied by 1024.
        String value = (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
        if (value.endsWith("kB")) {
            value = value.substring(0, value.length() - 2).trim();
        }
        try {
            return Long.parseLong(value) * 1024L;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * @return physischer [gesamt, frei] in Bytes, oder null, wenn Java das nicht liefert
     */
    static long[] managementBean() {
        // Any failure, including absent classes, absent methods or an exception thrown by the
        // bean, returns null.
        try {
            // Per Reflection, da die Klassen nicht in jeder Laufzeit vorhanden sind.
            Class<?> factory = Class.forName("java.lang.management.ManagementFactory");
            Object bean = factory.getMethod("getOperatingSystemMXBean").invoke(null);
            Class<?> os = Class.forName("com.sun.management.OperatingSystemMXBean");
            // The com.sun interface provides the physical memory getters; any other bean type
            // gives null.
            if (bean == null || !os.isInstance(bean)) {
                return null;
            }
            // Zuerst die neueren Methodennamen, sonst die aelteren.
            long total = call(os, bean, "getTotalMemorySize", "getTotalPhysicalMemorySize");
            long free = call(os, bean, "getFreeMemorySize", "getFreePhysicalMemorySize");
            // A non-positive total or a negative free value returns null; free is capped at total.
            if (total <= 0 || free < 0) {
                return null;
            }
            return new long[]{total, Math.min(free, total)};
        } catch (Exception | LinkageError ex) {
            return null;
        }
    }

    private static long call(Class<?> os, Object bean, String current, String old) throws Exception {
        Method method;
        try {
            // The first name is tried first and the second only when the first does not exist; a
            // non-Number result becomes -1, which the caller rejects.
            method = os.getMethod(current);
        } catch (NoSuchMethodException ex) {
            method = os.getMethod(old);
        }
        Object value = method.invoke(bean);
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

}
