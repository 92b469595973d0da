/*
 * Collects log output written on the attaching thread while a command runs, using a log4j appender
 * registered on the root logger between attach and close. attach resolves the log4j core types by
 * name and builds the Handler around the sink and the current thread's name before adding the
 * proxy appender. close detaches the sink first, then removes the appender from the logger and the
 * configuration. Each appended event is filtered by thread name, formatted, stripped of ANSI and
 * colour codes and passed to CapturingConsole.logLine.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.console.AppenderAnswers;
import eu.mc.sync.logic.services.console.ConsoleTap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hears what a command writes to the server log rather than to its sender, and hands those lines
 * to a {@link CapturingConsole}. Only events logged on the thread that attached the tap are kept.
 *
 * <p>The tap is a log4j appender on the root logger, built as a java.lang.reflect.Proxy of the
 * Appender interface, so a server without log4j core simply gets no tap.</p>
 */
final class CommandOutputTap implements AutoCloseable {

    /** A constant name, because an appender is looked up and removed by it. */
    static final String APPENDER_NAME = "mc-sync-command-output";

    /**
     * Kept so close can call removeAppender on the same logger with the same proxy object.
     */
    private final Object root, appender;
    private final Class<?> appenderType;
    private final Handler handler;

    private CommandOutputTap(Object root, Object appender, Class<?> appenderType, Handler handler) {
        this.root = root; this.appender = appender; this.appenderType = appenderType; this.handler = handler;
    }

    /** Null when the root logger is not a log4j core logger or the appender cannot be attached. */
    static CommandOutputTap attach(CapturingConsole sink) {
        try {
            Class<?> loggerType = Class.forName("org.apache.logging.log4j.core.Logger");
            Object root = Class.forName("org.apache.logging.log4j.LogManager")
                .getMethod("getRootLogger").invoke(null);
            // A root logger from another logging implementation cannot take an appender this way.
            if (!loggerType.isInstance(root)) return null;
            Class<?> appenderType = Class.forName("org.apache.logging.log4j.core.Appender");
            // The thread name is taken now, so only events logged later on a thread of this name
            // are kept.
            Handler handler = new Handler(sink, Thread.currentThread().getName(),
                AppenderAnswers.silentErrorHandler(), AppenderAnswers.startedState());
            Object appender = Proxy.newProxyInstance(appenderType.getClassLoader(),
                new Class<?>[] { appenderType }, handler);
            // Any failure, including a missing class or a refused addAppender, makes attach return
            // null with no tap object.
            loggerType.getMethod("addAppender", appenderType).invoke(root, appender);
            return new CommandOutputTap(root, appender, appenderType, handler);
        } catch (Exception | LinkageError e) { return null; }
    }

    @Override
    public void close() {
        // Clearing the sink first stops capture even if the removal below fails, since append
        // reads the sink once and drops events when it is null.
        handler.sink = null;
        try { root.getClass().getMethod("removeAppender", appenderType).invoke(root, appender); }
        catch (Exception | LinkageError e) { /* removal is best effort */ }
        // Also drop the appender from the logging configuration.
        ConsoleTap.forgetInConfiguration(
            root, appender, APPENDER_NAME);
    }

    /** The appender's behaviour, as an invocation handler the Proxy can drive. */
    static final class Handler implements InvocationHandler {
        /** Name of the thread whose log events are kept. */
        private final String thread;
        /** The error handler answered to getHandler (see AppenderAnswers). */
        private final Object errorHandler;
        /** The lifecycle state answered to getState. */
        private final Object startedState;
        /** Null once the tap is closed: the appender object outlives the registration. */
        private volatile CapturingConsole sink;

        Handler(CapturingConsole sink, String thread, Object errorHandler, Object startedState) {
            this.sink = sink;
            this.thread = thread;
            this.errorHandler = errorHandler;
            this.startedState = startedState;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // append returns void, so null is the answer.
            if ("append".equals(name) && args != null && args.length == 1) {
                append(args[0]);
                return null;
            }
            // Answers the other Appender and Object calls as a started, named appender would.
            if ("getName".equals(name) || "toString".equals(name)) return APPENDER_NAME;
            if ("isStarted".equals(name) || "ignoreExceptions".equals(name)) return Boolean.TRUE;
            if ("isStopped".equals(name)) return Boolean.FALSE;
            if ("getState".equals(name)) return startedState;
            if ("getHandler".equals(name)) return errorHandler;
            // Equality is by identity, consistent with the identity hash below.
            if ("equals".equals(name) && args != null && args.length == 1) return proxy == args[0];
            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
            // Any other method gets whatever AppenderAnswers gives for its return type.
            return AppenderAnswers.emptyAnswer(method.getReturnType());
        }

        void append(Object event) {
            // Read once so a concurrent close cannot clear it between the check and the use.
            CapturingConsole target = sink;
            if (target == null || event == null) return;
            try {
                Object thread = call(event, "getThreadName");
                // An event with no thread name is kept rather than dropped.
                if (thread != null && !this.thread.equals(thread.toString())) return;
                Object message = call(event, "getMessage");
                Object line = message == null ? null : call(message, "getFormattedMessage");
                if (line != null) target.logLine(strip(line.toString()));
            } catch (Exception | LinkageError e) { /* a line that cannot be read is skipped */ }
        }

        private static Object call(Object target, String method) throws Exception {
            // Calls a no-argument getter by name on the object's runtime class, found through
            // BukkitReflection.publicMethod.
            return BukkitReflection.publicMethod(target.getClass(), method).invoke(target);
        }
    }

    /** Removes ANSI escape codes and colour codes from a log line. */
    static String strip(String text) {
        // An ANSI sequence is ESC and a bracket, then digits or semicolons, then one letter, such
        // as ESC[0;31m. These are removed before colour codes and trimming.
        return CapturingConsole.withoutColours(text.replaceAll("\u001b\\[[;\\d]*[A-Za-z]", ""));
    }
}
