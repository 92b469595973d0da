/*
 * Runs a periodic performance report. start() begins a folder measurement through ServerDisk and
 * schedules measure() on a SharedTimer lease; measure() pulls a sample from the platform and hands
 * it to the Sink; stop() ends both. start and stop synchronize on the instance and use the lease
 * field as the running flag, so a repeated start does nothing and start works again after stop.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Meldet einmal pro Minute die Leistungswerte des Servers an einen {@link Sink}.
 * <p>
 * Die Werte kommen aus {@link PlatformAdapter#performance()}.
 */
public final class PerformanceReporter {

    /**
     * Intervall zwischen den Messungen in Sekunden.
     */
    static final int INTERVAL_SECONDS = 60;

    private final PlatformAdapter platform;
    private final Sink sink;
    /**
     * Non-null exactly while reporting runs; only changed under the instance lock.
     */
    private SharedTimer.Lease ticker;

    public PerformanceReporter(PlatformAdapter platform, Sink sink) {
        this.platform = platform;
        this.sink = sink;
    }

    /**
     * Startet die Ordnermessung und die minuetliche Meldung; laeuft sie schon, passiert nichts.
     */
    public synchronized void start() {
        if (ticker != null) {
            return;
        }
        startDiskWalk();
        ticker = SharedTimer.acquire("performance");
        // The first measurement runs one full interval after start, not immediately.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                measure();
            }
        }, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Startet die Messung des Server-Ordners.
     */
    private void startDiskWalk() {
        File data = null;
        try {
            // A failing storage directory lookup leaves data null, and the folder measurement
            // still starts.
            data = platform.storageDirectory();
        } catch (RuntimeException ex) {
            // ohne Datenordner weitermessen
        }
        try {
            // The method references are bound to platform here and are called whenever ServerDisk
            // invokes them, so it sees the current world paths and enabled flag.
            ServerDisk.start(
                platform.serverDirectory(),
                platform::worldDirectory,
                platform::worldContainer,
                data,
                platform::isPerformanceReportEnabled
            );
        } catch (RuntimeException ex) {
            platform.logDebug("Could not start measuring the server folder: " + ex);
        }
    }

    /**
     * Beendet die Ordnermessung und gibt den Timer wieder ab.
     */
    public synchronized void stop() {
        // ServerDisk is stopped even if start never ran.
        ServerDisk.stop();
        if (ticker != null) {
            ticker.close();
            ticker = null;
        }
    }

    /**
     * Eine Messung und Weiterleitung der gemessenen Werte.
     *
     * @return ob ein Satz gemeldet wurde
     */
    boolean measure() {
        try {
            // The flag is checked on every run, so switching reports off takes effect at the next
            // tick.
            if (!platform.isPerformanceReportEnabled()) {
                return false;
            }
            PerformanceSample sample = platform.performance();
            if (sample == null || sample.isEmpty()) {
                return false;
            }
            sink.report(sample);
            return true;
        } catch (Throwable ex) {
            platform.logDebug("Could not collect performance data: " + ex);
            ErrorReporter.capture("performance", ex);
            return false;
        }
    }

    /**
     * Empfaenger der gemessenen Werte.
     */
    public interface Sink {

        void report(PerformanceSample sample);

    }

}
