/*
 * Turns failures of MC-Sync's own code into error_report interactions. capture is called from log
 * appenders, timer guards and services, so it never throws, never logs and does nothing until the
 * core installs a sink. It keeps only throwables with frames in eu.mc.sync, skips I/O and network
 * failures, reports each signature once per run and at most MAX_PER_HOUR an hour, and sends no
 * message text: only the exception classes, the frames, the component and the build. The report
 * leaves the calling thread on a short-lived daemon thread, so an appender never waits on it.
 */
package eu.mc.sync.logic.services.report;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Reports MC-Sync's own failures to its developers, when {@code error.report} allows it.
 */
public final class ErrorReporter {

    /** The interaction type of a report. */
    public static final String TYPE = "error_report";

    static final String OWN_PACKAGE = "eu.mc.sync.";
    static final int MAX_PER_HOUR = 10;
    static final int MAX_FRAMES = 20;
    /** Causes followed at most, so a cause chain that loops back ends. */
    static final int MAX_CAUSES = 8;
    /** Signatures remembered; past this, every further one counts as already seen. */
    static final int MAX_SIGNATURES = 200;

    private static volatile PlatformAdapter platform;
    private static volatile BiConsumer<String, Map<String, String>> sink;

    /** Guarded by the class lock. */
    private static final Set<String> seen = new HashSet<>();
    private static long windowStart;
    private static int sentInWindow;

    private ErrorReporter() {
    }

    /**
     * Starts reporting.
     *
     * @param sink receives the message and meta of each report
     */
    public static void install(PlatformAdapter platform, BiConsumer<String, Map<String, String>> sink) {
        ErrorReporter.platform = platform;
        ErrorReporter.sink = sink;
    }

    /** Stops reporting and forgets what was reported. */
    public static synchronized void uninstall() {
        sink = null;
        platform = null;
        seen.clear();
        sentInWindow = 0;
    }

    /**
     * Reports the failure if it is MC-Sync's own and not reported before.
     *
     * @param component the part that failed, e.g. {@code log} or {@code bans}
     */
    public static void capture(String component, Throwable error) {
        try {
            BiConsumer<String, Map<String, String>> target = sink;
            PlatformAdapter adapter = platform;
            if (target == null || adapter == null || error == null || !isOurs(error)
                    || !adapter.isErrorReportEnabled()) {
                return;
            }
            String frames = frames(error);
            if (!admit(component + '|' + frames, System.currentTimeMillis())) {
                return;
            }
            Map<String, String> meta = new LinkedHashMap<>();
            meta.put("component", String.valueOf(component));
            meta.put("exception", classes(error));
            meta.put("frames", frames);
            meta.put("build", BuildInfo.get().toString());
            String message = error.getClass().getName() + " in " + component;
            DaemonThreads.thread("error-report", () -> target.accept(message, meta)).start();
        } catch (Throwable ignored) {
            // Reporting must never add a failure of its own.
        }
    }

    /** Own frames anywhere in the chain, and no I/O failure in it. */
    static boolean isOurs(Throwable error) {
        boolean own = false;
        int depth = 0;
        for (Throwable t = error; t != null && depth++ < MAX_CAUSES; t = t.getCause()) {
            if (t instanceof IOException) {
                return false;
            }
            for (StackTraceElement frame : t.getStackTrace()) {
                own |= frame.getClassName().startsWith(OWN_PACKAGE);
            }
        }
        return own;
    }

    /** Once per signature, and at most MAX_PER_HOUR in any hour-long window. */
    static synchronized boolean admit(String signature, long now) {
        if (now - windowStart >= 3_600_000L) {
            windowStart = now;
            sentInWindow = 0;
        }
        if (sentInWindow >= MAX_PER_HOUR || seen.size() >= MAX_SIGNATURES || !seen.add(signature)) {
            return false;
        }
        sentInWindow++;
        return true;
    }

    /** The class names of the chain, outermost first, e.g. {@code a.B <- c.D}. */
    private static String classes(Throwable error) {
        StringBuilder names = new StringBuilder(error.getClass().getName());
        int depth = 0;
        for (Throwable t = error.getCause(); t != null && ++depth < MAX_CAUSES; t = t.getCause()) {
            names.append(" <- ").append(t.getClass().getName());
        }
        return names.toString();
    }

    /** The innermost cause's first frames as class.method:line, one per line; no messages. */
    private static String frames(Throwable error) {
        Throwable root = error;
        for (int depth = 1; root.getCause() != null && depth < MAX_CAUSES; depth++) {
            root = root.getCause();
        }
        StringBuilder text = new StringBuilder();
        StackTraceElement[] frames = root.getStackTrace();
        for (int i = 0; i < frames.length && i < MAX_FRAMES; i++) {
            text.append(frames[i].getClassName()).append('.').append(frames[i].getMethodName())
                    .append(':').append(frames[i].getLineNumber()).append('\n');
        }
        return text.toString();
    }
}
