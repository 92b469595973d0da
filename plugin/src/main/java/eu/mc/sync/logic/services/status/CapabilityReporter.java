/*
 * Collects a capability map and hands it to a sink on a shared timer lease. The first report runs
 * 90 seconds after start and periodic checks follow every ten minutes. A send happens only when
 * the map differs from the last one sent or three hours have passed. An optional quick source is
 * polled every 15 seconds, and a change in it triggers a full report check. All entry points are
 * synchronized on the instance, so timer runs and calls to start, stop and reportSoon never
 * overlap.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends a capability snapshot a while after startup, then when its values change, or at the
 * latest after a long interval.
 */
public final class CapabilityReporter {
    public interface Source { Map<String, String> collect(); }
    public interface Sink { void send(Map<String, String> snapshot); }

    static final int FIRST_SECONDS = 90;
    static final int CHECK_MINUTES = 10;
    static final int REFRESH_HOURS = 3;
    static final int SOON_SECONDS = 10;
    /** Poll interval of the optional quick source; unchanged values send nothing. */
    static final int QUICK_SECONDS = 15;

    private final PlatformAdapter platform;
    private final Source source;
    private final Source quick;
    private final Sink sink;
    /**
     * Non-null only between start and stop; it guards against double starts and lets stop release
     * the lease.
     */
    private SharedTimer.Lease ticker;
    /**
     * The last map actually sent; null forces the next report to send.
     */
    private Map<String, String> lastSent;
    private long lastSentAt;
    /**
     * Baseline for the quick source; the first poll only records it and never triggers a report.
     */
    private Map<String, String> lastQuick;

    public CapabilityReporter(PlatformAdapter platform, Source source, Sink sink) {
        this(platform, source, null, sink);
    }

    public CapabilityReporter(PlatformAdapter platform, Source source, Source quick, Sink sink) {
        this.platform = platform;
        this.source = source;
        this.quick = quick;
        this.sink = sink;
    }

    public synchronized void start() {
        if (ticker != null) return;
        ticker = SharedTimer.acquire("capabilities");
        ticker.schedule(new Runnable() {
            public void run() { report(System.currentTimeMillis()); }
        }, FIRST_SECONDS, TimeUnit.SECONDS);
        // The fixed-delay checks begin at 90 + 600 = 690 seconds, after the one-shot first report,
        // and then repeat every 600 seconds.
        ticker.scheduleWithFixedDelay(new Runnable() {
            public void run() { report(System.currentTimeMillis()); }
        }, FIRST_SECONDS + CHECK_MINUTES * 60L, CHECK_MINUTES * 60L, TimeUnit.SECONDS);
        // Quick polling starts at 105 seconds and repeats every 15 seconds.
        if (quick != null) ticker.scheduleWithFixedDelay(new Runnable() {
            public void run() { checkQuick(System.currentTimeMillis()); }
        }, FIRST_SECONDS + QUICK_SECONDS, QUICK_SECONDS, TimeUnit.SECONDS);
    }

    /** Schedules a fresh snapshot shortly instead of waiting for the next tick. */
    public synchronized void reportSoon() {
        lastSent = null; // forces the next report to send
        // lastSent is cleared even before start, so the first report after a later start still
        // sends.
        if (ticker == null) return;
        ticker.schedule(new Runnable() {
            public void run() { report(System.currentTimeMillis()); }
        }, SOON_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            // Closing the lease drops every scheduled task, and clearing the field lets start
            // acquire a new one.
            ticker.close();
            ticker = null;
        }
    }

    /** Collects the quick source and reports when it changed since the last check. Failures are
     * logged and never propagate out of the timer thread. */
    synchronized boolean checkQuick(long now) {
        try {
            Map<String, String> current = quick.collect();
            boolean changed = lastQuick != null && !lastQuick.equals(current);
            lastQuick = current;
            // A quick change only calls report, which collects the full source again; it sends
            // only if that map also differs or the refresh interval has passed.
            return changed && report(now);
        } catch (Throwable t) {
            platform.logDebug("Could not check capabilities: " + t);
            return false;
        }
    }

    synchronized boolean report(long now) {
        try {
            Map<String, String> current = source.collect();
            // Due when nothing has been sent yet, the map changed, or at least three hours passed;
            // for example, an unchanged map sent at 00:00 is sent again at the first check from
            // 03:00 on.
            boolean due = lastSent == null
                    || !lastSent.equals(current)
                    || now - lastSentAt >= TimeUnit.HOURS.toMillis(REFRESH_HOURS);
            if (!due) return false;
            sink.send(current);
            // The state is updated only after send returns, so if the sink throws, the next tick
            // tries again.
            lastSent = current;
            lastSentAt = now;
            return true;
        } catch (Throwable t) {
            platform.logDebug("Could not collect capabilities: " + t);
            ErrorReporter.capture("capabilities", t);
            return false;
        }
    }
}
