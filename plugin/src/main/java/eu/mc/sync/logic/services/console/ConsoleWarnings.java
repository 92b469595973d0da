/*
 * Attaches a second proxy appender to the root Log4j logger. It forwards WARN and more severe
 * lines to a Sink and passes exceptions from ERROR lines to ErrorReporter. Each append goes from
 * Handler.invoke to capture, which reads level, logger name and text by reflection and hands them
 * to consider. consider drops this plugin's own lines, applies a fixed one-minute window of
 * MAX_PER_MINUTE lines, shortens and forwards. The window fields live under the instance monitor,
 * the same one attach and detach use.
 */
package eu.mc.sync.logic.services.console;

import eu.mc.sync.logic.services.report.ErrorReporter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Forwards WARN and more severe lines of all other plugins and of the server
 * to a {@link Sink}, rate limited, and hands thrown exceptions of ERROR lines
 * to {@link ErrorReporter}.
 *
 * <p>This is a second appender next to {@link ConsoleTap} instead of an
 * extension of it. Lines of this plugin itself are left out.</p>
 *
 * <p>When Log4j is missing or its API does not fit, {@link #attach()} simply
 * returns {@code false}, and {@link #detach()} takes the appender back out
 * again.</p>
 */
public final class ConsoleWarnings {

    /** Log4j 2 appenders are unique by name. */
    static final String APPENDER_NAME = "mc-sync-console-warnings";

    /**
     * The most lines per minute that are forwarded. Above that, lines only end
     * up in the server log; the next minute starts clean.
     */
    static final int MAX_PER_MINUTE = 20;

    /** The most characters of one forwarded line. */
    static final int MAX_LENGTH = 500;

    /** {@code Level.WARN} in log4j2, the gate for everything this class takes. */
    static final int WARN = 300;

    /** {@code Level.ERROR} in log4j2. At or below, a line is forwarded as {@code SEVERE}. */
    static final int ERROR = 200;

    /** Where every accepted line goes. */
    public interface Sink {

        /** @param level {@code WARNING} or {@code SEVERE} */
        void line(String level, String message);
    }

    /** Time source, replaceable in tests so the window logic runs instantly. */
    interface Clock {
        long millis();
    }

    private final Sink sink;
    private final Clock clock;

    /**
     * Non-null exactly while attached; set only after addAppender succeeded, in the same order
     * ConsoleTap uses.
     */
    private volatile Object appender;
    private volatile Object rootLogger;

    // Everything below is touched under this monitor only (rate limit window).
    private long windowStart;
    /**
     * Lines forwarded in the current window; the one overflow notice does not count toward it.
     */
    private int sentInWindow;
    /**
     * Set by the first refused line of a window, so the overflow notice goes out once per window.
     */
    private boolean saidThatItIsDropping;

    public ConsoleWarnings(Sink sink) {
        this(sink, new Clock() {
            @Override
            public long millis() {
                return System.currentTimeMillis();
            }
        });
    }

    ConsoleWarnings(Sink sink, Clock clock) {
        this.sink = sink;
        this.clock = clock;
    }

    /**
     * Attach on the root logger, best effort. Returns {@code false} instead
     * of throwing when Log4j is missing or the host API differs from what
     * we expect.
     */
    public synchronized boolean attach() {
        if (appender != null) {
            return true;
        }
        try {
            Class<?> coreLogger = Class.forName("org.apache.logging.log4j.core.Logger");
            Object root = Class.forName("org.apache.logging.log4j.LogManager").getMethod("getRootLogger").invoke(null);
            if (!coreLogger.isInstance(root)) {
                // log4j-api present without log4j-core: nothing to tap.
                return false;
            }
            Class<?> appenderType = Class.forName("org.apache.logging.log4j.core.Appender");
            AppenderAnswers.preload();
            Object proxy = Proxy.newProxyInstance(appenderType.getClassLoader(), new Class[]{appenderType},
                    new Handler(AppenderAnswers.silentErrorHandler(), AppenderAnswers.startedState()));
            coreLogger.getMethod("addAppender", appenderType).invoke(root, proxy);
            rootLogger = root;
            appender = proxy;
            return true;
        } catch (Throwable t) {
            // Log4j is missing or the API does not fit.
            return false;
        }
    }

    /**
     * Detach again, fully: after that, nothing of this appender is in log4j
     * anymore.
     */
    public synchronized void detach() {
        Object attached = appender;
        Object root = rootLogger;
        appender = null;
        rootLogger = null;
        if (attached == null || root == null) {
            return;
        }
        try {
            root.getClass().getMethod("removeAppender",
                    Class.forName("org.apache.logging.log4j.core.Appender")).invoke(root, attached);
        } catch (Throwable t) {
            // Best effort; the configuration cleanup below still runs.
        }
        ConsoleTap.forgetInConfiguration(root, attached, APPENDER_NAME);
    }

    /**
     * The decision, built from the reflectively read parts: level at or below
     * WARN, own messages out, rate limited.
     */
    void consider(int intLevel, String loggerName, String text) {
        // Numbers above 300 are less severe than WARN, so INFO and lower are ignored here, as are
        // null and empty texts.
        if (intLevel > WARN || text == null || text.isEmpty()) {
            return;
        }
        // isOwn runs first, so this plugin's own lines never use up the minute's budget.
        if (isOwn(loggerName, text) || !allowedNow()) {
            return;
        }
        // Example: a 600 char line becomes its first 499 chars plus an ellipsis, 500 in all.
        String trimmed = text.length() <= MAX_LENGTH ? text : text.substring(0, MAX_LENGTH - 1) + "\u2026";
        // ERROR (200) and FATAL (100) become SEVERE, and WARN (300) becomes WARNING.
        sink.line(intLevel <= ERROR ? "SEVERE" : "WARNING", trimmed);
    }

    /** A line is ours when the logger is ours or the line carries our prefix. */
    private static boolean isOwn(String loggerName, String text) {
        // && binds tighter than ||, so the null check guards only the logger name tests; the text
        // prefixes are matched case-sensitively, the logger name mc-sync in any case.
        return text.startsWith("MC-Sync") || text.startsWith("[MC-Sync]")
                || loggerName != null && (loggerName.equalsIgnoreCase("mc-sync")
                || loggerName.startsWith("eu.mc.sync"));
    }

    private synchronized boolean allowedNow() {
        long now = clock.millis();
        // windowStart begins at 0, so the first call always opens a window. The window is fixed,
        // not sliding: it begins at the first call after the previous one ran out, and a call
        // exactly 60000 ms later still counts in the old window.
        if (now - windowStart > 60_000L) {
            windowStart = now;
            sentInWindow = 0;
            saidThatItIsDropping = false;
        }
        // Example: in one window the 20th line passes and sentInWindow reaches 20; the 21st sends
        // the notice and is refused, and the 22nd is refused silently.
        if (sentInWindow < MAX_PER_MINUTE) {
            sentInWindow++;
            return true;
        }
        // The notice goes to the sink while this monitor is held, so a sink that blocks also holds
        // up attach, detach and every other line reaching allowedNow until it returns.
        if (!saidThatItIsDropping) {
            saidThatItIsDropping = true;
            // Exactly one notice per minute that further lines are held back.
            sink.line("WARNING",
                    "MC-Sync: More than " + MAX_PER_MINUTE + " log lines in one minute. Further lines this minute are only in the server log.");
        }
        return false;
    }

    private void capture(Object event) {
        if (event == null || ConsoleTap.UPLOAD_THREAD.equals(Thread.currentThread().getName())) {
            // Lines logged by the console upload thread are never picked up.
            return;
        }
        if (!AppenderAnswers.enter()) {
            return;
        }
        try {
            int level = ConsoleEvent.intLevel(event);
            // Checked before any further reflection, so INFO and DEBUG events cost only the level
            // lookup.
            if (level > WARN) {
                return;
            }
            // getLoggerName is looked up directly, not through the ConsoleEvent cache.
            Object logger = event.getClass().getMethod("getLoggerName").invoke(event);
            consider(level, logger == null ? null : logger.toString(), ConsoleEvent.text(event));
            // Reported whether or not consider forwarded the text, so own lines and rate-limited
            // lines still reach ErrorReporter.
            if (level <= ERROR) {
                Object thrown = event.getClass().getMethod("getThrown").invoke(event);
                if (thrown instanceof Throwable) {
                    ErrorReporter.capture("log", (Throwable) thrown);
                }
            }
        } catch (Throwable t) {
            // Logging appender rule: never throw, never log.
        } finally {
            AppenderAnswers.leave();
        }
    }

    /** The neutral log4j appender, like {@link ConsoleTap}. */
    private final class Handler implements InvocationHandler {

        private final Object errorHandler;
        private final Object startedState;

        Handler(Object errorHandler, Object startedState) {
            this.errorHandler = errorHandler;
            this.startedState = startedState;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("append".equals(name) && args != null && args.length == 1) {
                capture(args[0]);
                return null;
            }
            // Gives the same answers as ConsoleTap's handler with the name tests merged; toString
            // also reports the appender name.
            if ("getName".equals(name) || "toString".equals(name)) {
                return APPENDER_NAME;
            }
            if ("isStarted".equals(name) || "ignoreExceptions".equals(name)) {
                return Boolean.TRUE;
            }
            if ("isStopped".equals(name)) {
                return Boolean.FALSE;
            }
            if ("getState".equals(name)) {
                return startedState;
            }
            if ("getHandler".equals(name)) {
                return errorHandler;
            }
            if ("equals".equals(name) && args != null && args.length == 1) {
                return proxy == args[0];
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            return AppenderAnswers.emptyAnswer(method.getReturnType());
        }
    }
}
