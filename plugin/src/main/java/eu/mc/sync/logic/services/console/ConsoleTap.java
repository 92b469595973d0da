/*
 * Taps the root Log4j logger with a dynamic-proxy appender and feeds console-level lines into a
 * ConsoleBuffer. attach builds the proxy around AppenderHandler and registers it. Every later
 * append goes from AppenderHandler.invoke to capture, which filters by thread, re-entrancy and
 * level, reads the event through ConsoleEvent and adds a ConsoleLine to the buffer. detach removes
 * the appender from the logger and from the configuration's appender map. attach and detach share
 * the instance monitor, and the volatile fields let isAttached read without it.
 */
package eu.mc.sync.logic.services.console;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Attaches one Log4j2 {@code Appender} to the root logger and forwards every
 * console level line (INFO and more severe) into the {@link ConsoleBuffer}.
 *
 * <p>Reflective on purpose: no Log4j class is referenced at compile time, and
 * every failure leaves the state before the attempt.</p>
 *
 * <p>The appender answers {@code isStarted()} with {@code true} and
 * {@code getState()} with {@code STARTED}, and lines logged on the upload
 * thread are never captured.</p>
 *
 * <p>{@code append} only ever hands the line to the buffer.</p>
 */
public final class ConsoleTap {

    /** Log4j 2 appenders are unique by name. */
    static final String APPENDER_NAME = "mc-sync-live-console";

    /** The upload runs here; its lines would stream back into the buffer. */
    static final String UPLOAD_THREAD = "mc-sync-console";

    private final ConsoleBuffer buffer;

    /**
     * Non-null exactly while attached: attach sets it only after addAppender succeeded, and detach
     * clears it.
     */
    private volatile Object appender;
    /**
     * Kept so that detach removes the appender from the same logger it was added to.
     */
    private volatile Object rootLogger;

    public ConsoleTap(ConsoleBuffer buffer) {
        this.buffer = buffer;
    }

    public boolean isAttached() {
        return appender != null;
    }

    /**
     * Attach once. Best effort, never throws: when Log4j is missing, the API
     * does not fit or the appender is rejected, the console is simply not
     * available.
     *
     * @return {@code true} when a line from now on will reach the buffer
     */
    public synchronized boolean attach() {
        // Idempotent: a second attach never adds a second appender.
        if (appender != null) {
            return true;
        }
        try {
            Class<?> coreLogger = Class.forName("org.apache.logging.log4j.core.Logger");
            Object root = Class.forName("org.apache.logging.log4j.LogManager").getMethod("getRootLogger").invoke(null);
            // A root logger that is not a log4j-core Logger offers no addAppender to call.
            if (!coreLogger.isInstance(root)) {
                // Log4j present but no log4j-core: nothing to tap.
                return false;
            }
            Class<?> appenderType = Class.forName("org.apache.logging.log4j.core.Appender");
            // Load the append path classes now, before the appender is attached.
            AppenderAnswers.preload();
            // The proxy implements only Appender and is defined in Appender's class loader;
            // errorHandler or startedState may be null when their lookups failed, and are then
            // answered as null.
            Object proxy = Proxy.newProxyInstance(appenderType.getClassLoader(), new Class[]{appenderType},
                    new AppenderHandler(AppenderAnswers.silentErrorHandler(), AppenderAnswers.startedState()));
            coreLogger.getMethod("addAppender", appenderType).invoke(root, proxy);
            // The fields are set only after addAppender returned, so any failure above leaves the
            // tap detached and attach can be tried again.
            rootLogger = root;
            appender = proxy;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Detach. The appender is forgotten for good. */
    public synchronized void detach() {
        Object attached = appender;
        Object root = rootLogger;
        // The fields are cleared first, so the tap counts as detached even if the removal below
        // fails, and a later attach builds a new proxy.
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
        // Runs even when removeAppender failed.
        forgetInConfiguration(root, attached, APPENDER_NAME);
    }

    /**
     * Remove the appender from the configuration's appender map as well, where
     * it is still registered under its name.
     */
    public static void forgetInConfiguration(Object root, Object attached, String name) {
        try {
            Object context = root.getClass().getMethod("getContext").invoke(root);
            Object configuration = Class.forName("org.apache.logging.log4j.core.LoggerContext")
                    .getMethod("getConfiguration").invoke(context);
            Object appenders = Class.forName("org.apache.logging.log4j.core.config.Configuration")
                    .getMethod("getAppenders").invoke(configuration);
            // remove(key, value) removes the entry only if it still maps to this very proxy, so
            // another appender registered under the same name stays.
            if (appenders instanceof Map) {
                ((Map<?, ?>) appenders).remove(name, attached);
            }
        } catch (Throwable t) {
            // Removal is cleanup only.
        }
    }

    /**
     * Every method of the appender interface. Unknown methods answer neutral,
     * only {@code append} does something and {@code getHandler()} delivers a
     * silent error handler.
     */
    private final class AppenderHandler implements InvocationHandler {

        private final Object errorHandler;
        private final Object startedState;

        AppenderHandler(Object errorHandler, Object startedState) {
            this.errorHandler = errorHandler;
            this.startedState = startedState;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Only a one-argument append is captured; it always answers null, since capture never
            // throws.
            if ("append".equals(name) && args != null && args.length == 1) {
                capture(args[0]);
                return null;
            }
            if ("getName".equals(name)) {
                return APPENDER_NAME;
            }
            // Reports started and not stopped no matter which lifecycle calls were made.
            if ("isStarted".equals(name)) {
                return Boolean.TRUE;
            }
            if ("isStopped".equals(name)) {
                return Boolean.FALSE;
            }
            // true tells Log4j to swallow exceptions from this appender rather than pass them to
            // the code that logged.
            if ("ignoreExceptions".equals(name)) {
                return Boolean.TRUE;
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
            if ("toString".equals(name)) {
                return APPENDER_NAME;
            }
            return AppenderAnswers.emptyAnswer(method.getReturnType());
        }
    }

    private void capture(Object event) {
        // The thread name is compared exactly, so any thread carrying this name is skipped.
        if (event == null || UPLOAD_THREAD.equals(Thread.currentThread().getName())) {
            // Lines logged by the upload thread are never picked up.
            return;
        }
        // Returning before the try keeps leave from running for a call that did not take the
        // guard.
        if (!AppenderAnswers.enter()) {
            return;
        }
        try {
            // INFO, WARN, ERROR and FATAL go on; DEBUG and TRACE stop here, before the text is
            // read.
            if (!ConsoleEvent.belongsOnTheConsole(ConsoleEvent.intLevel(event))) {
                return;
            }
            String text = ConsoleEvent.text(event);
            if (text == null || text.isEmpty()) {
                return;
            }
            // timeMillis and levelName are read only after text succeeded; a failure in text has
            // already ended the capture in the catch.
            buffer.add(new ConsoleLine(ConsoleEvent.timeMillis(event), ConsoleEvent.levelName(event), text));
        } catch (Throwable t) {
            // A logging appender never throws.
        } finally {
            AppenderAnswers.leave();
        }
    }
}
