/*
 * Shared helpers for the two reflective Log4j appenders, ConsoleTap and ConsoleWarnings. Their
 * capture methods bracket their work with enter and leave, a per-thread flag that drops nested
 * appends. Their attach methods call preload and build the proxy from silentErrorHandler and
 * startedState, and their invocation handlers fall back to emptyAnswer for any method they do not
 * handle. Every Log4j class is looked up by name inside a catch of Throwable, so a missing Log4j
 * yields null rather than an error.
 */
package eu.mc.sync.logic.services.console;

import eu.mc.sync.logic.services.report.ErrorReporter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Small {@link java.lang.reflect.InvocationHandler} answers shared by the two
 * console appenders: the silent Log4j {@code ErrorHandler}, the neutral default
 * answers, and the per-thread loop guard.
 *
 * <p>A console tap is a Log4j2 {@code Appender}, and an appender that throws,
 * or that writes to the logger it is attached to, can recurse into itself.
 * Everything here is built on defaults that can not fail.</p>
 */
public final class AppenderAnswers {

    /**
     * Per thread re-entrancy guard. An appender can indirectly trigger another
     * log write on the same thread; without a guard that write would be
     * captured again, and again.
     */
    private static final ThreadLocal<Boolean> BUSY = new ThreadLocal<Boolean>();

    private AppenderAnswers() {
    }

    /**
     * Mark the current thread as inside an append operation. Returns
     * {@code true}, and the caller <b>must</b> leave again, if this is the
     * outermost append on this thread, {@code false} if it must do nothing.
     */
    static boolean enter() {
        // A non-null value means an outer append on this thread holds the guard; a nested caller
        // that gets false must not call leave, or it would clear the outer caller's flag.
        if (BUSY.get() != null) {
            return false;
        }
        BUSY.set(Boolean.TRUE);
        return true;
    }

    static void leave() {
        // Uses remove rather than set(false) because enter tests for null; remove also drops the
        // entry from the thread's map.
        BUSY.remove();
    }

    /**
     * Load and initialize the classes the append path uses, once, before the
     * appender is attached, so the first append does not have to do it.
     */
    static void preload() {
        ClassLoader own = AppenderAnswers.class.getClassLoader();
        Class<?>[] used = new Class<?>[]{
                ConsoleEvent.class, ConsoleLine.class, ConsoleBuffer.class,
                Credentials.class, IpAddresses.class, PlayerCommands.class, ErrorReporter.class
        };
        for (Class<?> type : used) {
            try {
                // initialize is true, so static initializers run here too and not during the first
                // append.
                Class.forName(type.getName(), true, own);
            } catch (Throwable t) {
                // Best effort.
            }
        }
    }

    /**
     * A silent replacement for a Log4j {@code ErrorHandler}. Returned as the
     * answer of {@code getHandler()} so an appender never reports its own
     * problems back into the log. {@code null} when the {@code ErrorHandler}
     * interface is not available.
     */
    public static Object silentErrorHandler() {
        try {
            Class<?> type = Class.forName("org.apache.logging.log4j.core.ErrorHandler");
            // The proxy class is defined in ErrorHandler's own class loader, so the interface is
            // always visible to that loader.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new Silent());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Swallows every call and answers a neutral default, never fails. */
    private static final class Silent implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Identity equality, so a proxy equals only itself; the args check keeps a malformed
            // call from indexing a missing array.
            if ("equals".equals(name) && args != null && args.length == 1) {
                return proxy == args[0];
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("toString".equals(name)) {
                return "mc-sync-silent-error-handler";
            }
            // Every reporting method of ErrorHandler ends here and answers a default, so nothing
            // is written anywhere.
            return emptyAnswer(method.getReturnType());
        }
    }

    /**
     * Neutral default for a declared return type, used whenever an
     * {@code InvocationHandler} does not implement a method explicitly: an
     * unknown method answers {@code false}/zero/null instead of failing.
     */
    public static Object emptyAnswer(Class<?> returnType) {
        // Each primitive gets a boxed value of exactly its own wrapper type, because a Proxy
        // throws NullPointerException when null is returned for a primitive and ClassCastException
        // when, for example, an Integer is returned for a long.
        if (!returnType.isPrimitive() || returnType == void.class) {
            return null;
        }
        if (returnType == boolean.class) {
            return Boolean.FALSE;
        }
        if (returnType == char.class) {
            return '\0';
        }
        if (returnType == long.class) {
            return 0L;
        }
        if (returnType == float.class) {
            return 0f;
        }
        if (returnType == double.class) {
            return 0d;
        }
        if (returnType == byte.class) {
            return (byte) 0;
        }
        if (returnType == short.class) {
            return (short) 0;
        }
        // Only int is left at this point, answered as Integer 0.
        return 0;
    }

    /**
     * The {@code LifeCycle.State.STARTED} constant, for an appender's
     * {@code getState()}, so the appender always reports itself as started.
     *
     * @return the {@code STARTED} constant, or {@code null} when
     *         {@code LifeCycle.State} is not available
     */
    public static Object startedState() {
        try {
            Class<?> state = Class.forName("org.apache.logging.log4j.core.LifeCycle$State");
            // Resolves the nested enum by its binary name and looks the constant up by name;
            // asSubclass throws ClassCastException if the class is not an enum, and the catch
            // turns that into null.
            return Enum.valueOf(state.asSubclass(Enum.class), "STARTED");
        } catch (Throwable t) {
            return null;
        }
    }
}
