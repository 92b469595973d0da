/*
 * Wraps a command source so the feedback a command sends is collected while still reaching the
 * real receiver. The constructor looks for exactly one public method on the source's class that
 * takes one interface the real receiver implements and returns that same class. It builds a
 * dynamic proxy of that interface and calls the method to get a substitute source. Each call on
 * the proxy records its Brigadier message arguments within the bounds, optionally tests them with
 * the failure predicate, and then forwards to the receiver. Callers run the command with source(),
 * then read output() and failed().
 */
package eu.mc.sync.platform;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Runs a console command while grabbing the feedback it prints.
 *
 * <p>The command source's receiver is substituted — through its one-argument copy method that returns the
 * source's own type, found reflectively — with a proxy that records every message and forwards the call
 * to the real receiver. A source without such a method runs uncaptured.</p>
 */
public final class ConsoleCapture {

    /** Bounds on the captured output; further lines are dropped. */
    private static final int MAX_LINES = 30;
    /**
     * The bound is checked before a line is added, so the last kept line can carry the total past
     * it: 1400 kept plus a 300-character line gives 1700, and nothing more is kept.
     */
    private static final int MAX_CHARS = 1500;

    private final Object realSource;
    private final Object source;
    private final boolean capturing;
    private final List<String> lines = new ArrayList<>();
    private final Predicate<Object> failure;
    /**
     * Running sum of the kept line lengths, compared with MAX_CHARS before each add.
     */
    private int chars;
    /**
     * Sticky: once true, later messages are no longer tested.
     */
    private boolean failed;

    private ConsoleCapture(Object original, Object realSource, Predicate<Object> failure) {
        this.realSource = realSource;
        this.failure = failure;
        // If attach fails for any reason it yields null and the original source is used, so the
        // command still runs.
        Object swapped = attach(original, realSource);
        this.capturing = swapped != null;
        this.source = swapped != null ? swapped : original;
    }

    /**
     * Substitutes a capturing proxy of {@code realSource} into a copy of {@code commandSource}. A source
     * that cannot be copied this way just runs uncaptured.
     */
    public static ConsoleCapture around(Object commandSource, Object realSource) {
        // With no predicate, failed() always stays false.
        return new ConsoleCapture(commandSource, realSource, null);
    }

    /** Like {@link #around(Object, Object)}, and also tests each message with {@code failure}. */
    public static ConsoleCapture around(Object commandSource, Object realSource, Predicate<Object> failure) {
        return new ConsoleCapture(commandSource, realSource, failure);
    }

    /** Whether any captured message matched the failure test of {@link #around(Object, Object,
     *  Predicate)}; always {@code false} without one. */
    public boolean failed() {
        return failed;
    }

    /** The source to run the command with — the substitute, or the original when nothing could be captured. */
    public Object source() {
        return source;
    }

    /** The captured feedback, one message per line. */
    public String output() {
        // Lines are joined with a newline; with nothing captured the result is the empty string.
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(line);
        }
        return out.toString();
    }

    /**
     * False when no substitute could be built; output() then stays empty, because the handler is
     * never called.
     */
    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Builds the capturing copy of {@code original}, or returns {@code null} when there is no suitable copy
     * method or anything fails. The copy must be of the original's own type.
     */
    private Object attach(Object original, Object real) {
        if (original == null || real == null) {
            return null;
        }
        try {
            Method swap = swapMethod(original.getClass(), real);
            if (swap == null) {
                return null;
            }
            // The proxy implements only the copy method's parameter interface, defined in that
            // interface's class loader, so it can be passed straight to the method.
            Class<?> parameterType = swap.getParameterTypes()[0];
            Object proxy = Proxy.newProxyInstance(
                    parameterType.getClassLoader(), new Class<?>[]{parameterType}, new Handler());
            Object swapped = swap.invoke(original, proxy);
            // A copy of any other class is refused, so source() always keeps the original's class.
            return original.getClass().isInstance(swapped) ? swapped : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method swapMethod(Class<?> sourceType, Object realSource) {
        Method found = null;
        for (Method method : sourceType.getMethods()) {
            // Candidates take one argument and return exactly the source's class, not a supertype.
            if (method.getParameterTypes().length != 1
                    || !sourceType.equals(method.getReturnType())) {
                continue;
            }
            Class<?> parameter = method.getParameterTypes()[0];
            // Only an interface the real receiver implements can be proxied; more than one candidate is
            // ambiguous, so nothing is substituted.
            if (!parameter.isInterface() || !parameter.isInstance(realSource)) {
                continue;
            }
            if (found != null) {
                return null;
            }
            found = method;
        }
        return found;
    }

    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Every argument of every call is inspected; text() ignores anything that is not a
            // message.
            if (args != null) {
                for (Object argument : args) {
                    capture(argument);
                }
            }
            try {
                // Forwarding to the real receiver keeps the feedback going where it would have
                // gone without the capture.
                return method.invoke(realSource, args);
            } catch (InvocationTargetException e) {
                // Rethrows what the real receiver threw instead of the reflective wrapper.
                throw e.getCause();
            }
        }
    }

    /**
     * Tests the argument against the failure predicate and records its text, within the output bounds.
     */
    private void capture(Object argument) {
        // Testing stops after the first match. A predicate that throws leaves failed false, so the
        // next message is tested again.
        if (!failed && failure != null && argument != null) {
            try {
                failed = failure.test(argument);
            } catch (Throwable ignored) {
                // A failing test leaves the capture unclassified.
            }
        }
        String line = text(argument);
        if (line != null && !line.isEmpty() && lines.size() < MAX_LINES && chars < MAX_CHARS) {
            lines.add(line);
            chars += line.length();
        }
    }

    /**
     * The trimmed text of a Brigadier message, or {@code null} for anything else or when reading it fails.
     */
    private static String text(Object message) {
        Method getString = BrigadierMessage.GET_STRING;
        if (message == null || getString == null || !BrigadierMessage.TYPE.isInstance(message)) {
            return null;
        }
        try {
            Object value = getString.invoke(message);
            return value == null ? null : value.toString().trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Brigadier's message type, looked up reflectively; absent when Brigadier is not on the classpath. */
    private static final class BrigadierMessage {
        /**
         * Resolved once, when this holder class is first used; both stay null without Brigadier,
         * and text() then always returns null.
         */
        private static final Class<?> TYPE = type();
        private static final Method GET_STRING = getString();

        private static Class<?> type() {
            try {
                return Class.forName("com.mojang.brigadier.Message");
            } catch (Throwable ignored) {
                return null;
            }
        }

        private static Method getString() {
            try {
                return TYPE == null ? null : TYPE.getMethod("getString");
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
