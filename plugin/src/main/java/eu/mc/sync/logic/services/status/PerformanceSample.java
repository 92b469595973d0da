/*
 * Collects one snapshot of server metrics through chained setters. Each setter validates its input
 * and leaves the field null when the value is unusable. ofJvm() fills in what the JVM, HostMemory
 * and ServerDisk provide, and platform code can add tick and world figures on top. values() then
 * turns every non-null field into a string in a fixed key order, and isEmpty() reports whether
 * that map would be empty. Byte counts are stored as whole MiB.
 */
package eu.mc.sync.logic.services.status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Eine Momentaufnahme des Serverzustands. Nur gemessene Werte werden gemeldet.
 */
public final class PerformanceSample {

    /**
     * Reason codes meant for tpsMissing().
     */
    public static final String TPS_UNSUPPORTED = "unsupported";
    public static final String TPS_WARMING_UP = "warming-up";
    public static final String TPS_NO_TICKS = "no-ticks";
    public static final String TPS_PAUSED = "paused";
    public static final String TPS_FAILED = "failed";

    /**
     * Ticks pro Sekunde, hoechstens 20.
     */
    private Double tps;
    /**
     * Stays null until mspt() gets a finite, non-negative value; unlike tps it has no upper cap.
     */
    private Double mspt;
    private Integer memoryUsedMib;
    private Integer memoryMaxMib;
    /**
     * Von der JVM reservierter Heap.
     */
    private Integer memoryCommittedMib;
    private Integer processRssMib;
    private Integer systemUsedMib;
    /**
     * Physischer RAM oder cgroup-Limit.
     */
    private Integer systemTotalMib;
    private Integer diskTotalMib;
    private Integer diskFreeMib;
    private Integer folderMib;
    private Integer folderWorldsMib;
    private Integer folderBackupsMib;
    /**
     * Reported as "1" only while folderMib is set.
     */
    private boolean folderPartial;
    private String folderDetail;
    private Integer chunks;
    private Integer entities;
    private Integer uptimeMinutes;
    /**
     * Grund, warum keine TPS-Werte vorliegen.
     */
    private String tpsMissing;

    /**
     * Instances come only from builder(), so every field starts as null or false.
     */
    private PerformanceSample() {
    }

    /**
     * Startzeitpunkt fuer die Laufzeit.
     */
    private static volatile long startedAtNanos = System.nanoTime();

    public static PerformanceSample builder() {
        return new PerformanceSample();
    }

    /**
     * Setzt den Startzeitpunkt fuer die Laufzeit neu.
     */
    public static void markStart() {
        // The field is volatile, so a reset from one thread is seen by the thread computing
        // uptime; without any call, the clock starts when the class is loaded.
        startedAtNanos = System.nanoTime();
    }

    /**
     * Die Werte, die ohne Plattform messbar sind:
     *
     * <ul>
     *   <li>Heap der JVM</li>
     *   <li>Prozess- und System-RAM</li>
     *   <li>Laufzeit</li>
     * </ul>
     * <p>
     * dazu die Werte von Platte und Server-Ordner.
     */
    public static PerformanceSample ofJvm() {
        // Heap used is committed heap minus its free part; committed is totalMemory and max is
        // maxMemory.
        Runtime runtime = Runtime.getRuntime();
        HostMemory.Reading host = HostMemory.read();
        // Host values of -1 reach processResident() and system(), where they become null, so
        // unmeasured RAM is left out of the report.
        PerformanceSample sample = builder().memory(
            runtime.totalMemory() - runtime.freeMemory(),
            runtime.maxMemory()
        ).memoryCommitted(runtime.totalMemory()).processResident(host.processRss).system(
            host.systemUsed, host.systemTotal
        ).uptime(System.nanoTime() - startedAtNanos);
        // ServerDisk adds its disk and folder values to the sample before it is returned.
        return ServerDisk.applyTo(sample);
    }

    public PerformanceSample tps(double ticksPerSecond) {
        // NaN, infinite and negative inputs are ignored and leave any earlier value; larger values
        // are capped, e.g. 23.4 becomes 20.0.
        if (isUsable(ticksPerSecond)) {
            // Auf 20 TPS begrenzen.
            tps = Math.min(20.0, ticksPerSecond);
        }
        return this;
    }

    /**
     * Grund, warum keine TPS gemeldet werden; wirkt nur ohne TPS-Wert.
     *
     * @see #TPS_UNSUPPORTED
     * @see #TPS_WARMING_UP
     * @see #TPS_NO_TICKS
     * @see #TPS_PAUSED
     * @see #TPS_FAILED
     */
    public PerformanceSample tpsMissing(String reason) {
        // Stored as given, but values() emits it only when no TPS is set and some other value
        // exists.
        tpsMissing = reason;
        return this;
    }

    public PerformanceSample mspt(double millisecondsPerTick) {
        if (isUsable(millisecondsPerTick)) {
            this.mspt = millisecondsPerTick;
        }
        return this;
    }

    public PerformanceSample memory(long usedBytes, long maxBytes) {
        // Zero or negative byte counts become null here, so a missing max leaves memmax out.
        memoryUsedMib = mib(usedBytes);
        memoryMaxMib = mib(maxBytes);
        return this;
    }

    public PerformanceSample memoryCommitted(long bytes) {
        memoryCommittedMib = mib(bytes);
        return this;
    }

    public PerformanceSample processResident(long bytes) {
        processRssMib = mib(bytes);
        return this;
    }

    /**
     * Belegter und gesamter System-RAM; unplausible Paare werden verworfen.
     */
    public PerformanceSample system(long usedBytes, long totalBytes) {
        Integer used = mib(usedBytes);
        Integer total = mib(totalBytes);
        // 0 Bytes belegt ist ein gueltiger Wert.
        if (used == null && usedBytes == 0 && total != null) {
            used = 0;
        }
        // An invalid total, an invalid used value or used above total drops both, e.g. 5 GiB used
        // against a 4 GiB total gives 5120 > 4096 and neither is reported.
        if (total == null || used == null || used > total) {
            systemUsedMib = null;
            systemTotalMib = null;
            return this;
        }
        this.systemUsedMib = used;
        this.systemTotalMib = total;
        return this;
    }

    /**
     * Platte gesamt und frei; unplausible Paare werden verworfen.
     */
    public PerformanceSample disk(long totalBytes, long freeBytes) {
        Integer total = mib(totalBytes);
        // Zero free space is kept as 0 when the total is valid; free above total drops both
        // values, as in system().
        Integer free = freeBytes == 0 && total != null ? Integer.valueOf(0) : mib(freeBytes);
        if (total == null || free == null || free > total) {
            diskTotalMib = null;
            diskFreeMib = null;
            return this;
        }
        this.diskTotalMib = total;
        this.diskFreeMib = free;
        return this;
    }

    /**
     * Groesse des Server-Ordners, davon Welten und Backups; negative Werte gelten als unbekannt.
     */
    public PerformanceSample serverFolder(long totalBytes, long worldsBytes, long backupsBytes, boolean partial) {
        // A negative total returns without touching earlier folder values.
        if (totalBytes < 0) {
            return this;
        }
        folderMib = mibOrZero(totalBytes);
        if (folderMib == null) {
            return this;
        }
        // Teilwerte hoechstens so gross wie der ganze Ordner.
        folderWorldsMib = worldsBytes < 0 ? null : mibOrZero(Math.min(worldsBytes, totalBytes));
        folderBackupsMib = backupsBytes < 0 ? null : mibOrZero(Math.min(backupsBytes, totalBytes));
        folderPartial = partial;
        return this;
    }

    /**
     * Aufschluesselung des Server-Ordners als JSON; wird nur zusammen mit serverFolder() gemeldet.
     */
    public PerformanceSample serverFolderDetail(String json) {
        // Null and empty text both clear the detail.
        this.folderDetail = json == null || json.isEmpty() ? null : json;
        return this;
    }

    /**
     * Geladene Chunks; negative Werte werden ignoriert.
     */
    public PerformanceSample chunks(int loaded) {
        if (loaded >= 0) {
            chunks = loaded;
        }
        return this;
    }

    public PerformanceSample entities(int loaded) {
        if (loaded >= 0) {
            entities = loaded;
        }
        return this;
    }

    public PerformanceSample uptime(long nanos) {
        if (nanos >= 0) {
            // Whole minutes, rounded down: 150 seconds in nanos give 2.
            uptimeMinutes = (int) (nanos / 60_000_000_000L);
        }
        return this;
    }

    /**
     * @return ob kein Wert gemessen wurde
     */
    public boolean isEmpty() {
        // Builds the full map on each call; a sample holding only a tpsMissing reason counts as
        // empty.
        return values().isEmpty();
    }

    /**
     * Die gemessenen Werte als Parameter; Schluessel ohne Wert fehlen.
     */
    public Map<String, String> values() {
        // LinkedHashMap keeps keys in insertion order, so the output order is fixed.
        Map<String, String> values = new LinkedHashMap<String, String>();
        put(values, "tps", decimal(tps));
        put(values, "mspt", decimal(mspt));
        put(values, "memused", whole(memoryUsedMib));
        put(values, "memmax", whole(memoryMaxMib));
        put(values, "memcommitted", whole(memoryCommittedMib));
        put(values, "rss", whole(processRssMib));
        put(values, "sysmemused", whole(systemUsedMib));
        put(values, "sysmemtotal", whole(systemTotalMib));
        put(values, "disktotal", whole(diskTotalMib));
        put(values, "diskfree", whole(diskFreeMib));
        // Ordnerwerte nur zusammen mit der Ordnergroesse.
        put(values, "dirsize", whole(folderMib));
        // Folder parts and detail are dropped when the folder total is unknown, even if they were
        // set.
        put(values, "dirworlds", folderMib == null ? null : whole(folderWorldsMib));
        put(values, "dirbackups", folderMib == null ? null : whole(folderBackupsMib));
        put(values, "dirpartial", folderMib != null && folderPartial ? "1" : null);
        put(values, "dirdetail", folderMib == null ? null : folderDetail);
        put(values, "chunks", whole(chunks));
        put(values, "entities", whole(entities));
        put(values, "uptime", whole(uptimeMinutes));
        // Grund fuer fehlende TPS nur, wenn andere Werte vorliegen.
        if (tps == null && tpsMissing != null && !values.isEmpty()) {
            // The emptiness check runs after all other keys are in, so the reason alone never
            // makes a sample non-empty.
            values.put("tpsmissing", tpsMissing);
        }
        // Callers get a read-only view, and each call builds a fresh map.
        return Collections.unmodifiableMap(values);
    }

    /**
     * Wie {@link #values()}.
     */
    public Map<String, String> toMeta() {
        return values();
    }

    /**
     * Zwei Nachkommastellen mit Punkt.
     */
    static String decimal(Double value) {
        // Locale.ROOT fixes the decimal point regardless of the system locale, e.g. 19.876 becomes
        // "19.88".
        return value == null ? null : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String whole(Integer value) {
        return value == null ? null : String.valueOf(value);
    }

    private static void put(Map<String, String> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * Rounds down, so 1.5 MiB gives 1 and anything from 1 byte up to just under 1 MiB gives 0,
     * while zero or negative input gives null; results beyond Integer.MAX_VALUE also give null.
     */
    private static Integer mib(long bytes) {
        if (bytes <= 0) {
            return null;
        }
        long mib = bytes / (1024 * 1024);
        return mib > Integer.MAX_VALUE ? null : (int) mib;
    }

    /**
     * Wie mib(), aber 0 Bytes ergeben 0 statt null.
     */
    private static Integer mibOrZero(long bytes) {
        // Used for folder sizes, where an empty folder is a real 0.
        return bytes == 0 ? Integer.valueOf(0) : mib(bytes);
    }

    private static boolean isUsable(double value) {
        // Shared by tps() and mspt(); only finite, non-negative values pass.
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0;
    }

}
