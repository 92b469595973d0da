/*
 * Captures what a command sends back to the console so a caller can read it after dispatch, while
 * still delivering each message to the real console. Text arrives by three routes: a proxy sender
 * from sender(), the feedback consumer, and logLine. All three meet in captureLine, which applies
 * the line and character caps and stamps the time of the newest line. settle polls that time to
 * decide when output has gone quiet. Adventure and MiniMessage support is found by reflection at
 * class load and falls back to plain strings when absent.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Keeps what a dispatched command prints, up to {@link #MAX_LINES} lines and {@link #MAX_CHARS}
 * characters, while still passing every message on to the real console.
 */
final class CapturingConsole {

    private static final int MAX_LINES = 30;
    private static final int MAX_CHARS = 1500;

    /**
     * Guarded by its own monitor, which also guards chars.
     */
    private final List<String> lines = new ArrayList<>();
    private final ConsoleCommandSender real;
    /**
     * Running total of kept characters, changed only under the lines lock. The cap is checked
     * before a line is added, so the last kept line can carry the total past MAX_CHARS: at 1490 a
     * 100-character line is still kept, making 1590.
     */
    private int chars;

    /**
     * nanoTime of the newest kept line. It is volatile because lines can be kept on threads other
     * than the one waiting in settle.
     */
    private volatile long lastLine;

    /** The sender handed out, kept so a failure caused by it can be recognised (see {@link #blewCover}). */
    private Object proxy;

    /** The server refused the proxy sender, or capture was abandoned. */
    private volatile boolean foundOut;
    /** Strips colour codes and watches for lines that announce more output. */
    private final boolean plain;

    /** The last line announced more to come. */
    private volatile boolean pending;
    /** Output is fed in from outside rather than through the proxy sender. */
    private volatile boolean fed;

    /** Adventure types, looked up reflectively since they may be absent. */
    private static final Class<?> COMPONENT;
    private static final Object PLAIN_SERIALIZER;
    private static final java.lang.reflect.Method SERIALIZE;
    /** A message may also arrive as a ComponentLike that is not itself a Component. */
    private static final Class<?> COMPONENT_LIKE;
    private static final java.lang.reflect.Method AS_COMPONENT;

    static {
        Class<?> component = null;
        Object serializer = null;
        java.lang.reflect.Method serialize = null;
        try {
            Class<?> plain = Class.forName(
                "net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            component = Class.forName("net.kyori.adventure.text.Component");
            serializer = plain.getMethod("plainText").invoke(null);
            serialize = plain.getMethod("serialize", component);
        } catch (Exception | LinkageError e) {
            // Resetting all three keeps them consistent: if the class is found but a method is
            // missing, Component support is off entirely rather than half set.
            component = null; serializer = null; serialize = null;
        }
        COMPONENT = component;
        PLAIN_SERIALIZER = serializer;
        SERIALIZE = serialize;
        Class<?> like = null;
        java.lang.reflect.Method asComponent = null;
        // ComponentLike is looked up separately, so its absence leaves Component handling intact.
        try {
            like = Class.forName("net.kyori.adventure.text.ComponentLike");
            asComponent = like.getMethod("asComponent");
        } catch (Exception | LinkageError e) {
            like = null; asComponent = null;
        }
        COMPONENT_LIKE = like;
        AS_COMPONENT = asComponent;
    }

    /**
     * Defaults to raw capture, which keeps colour codes and never waits for announced output.
     */
    CapturingConsole(ConsoleCommandSender real) { this(real, false); }

    /**
     * @param plain strip colour codes from captured lines and keep waiting while a line
     *     announces more output
     */
    CapturingConsole(ConsoleCommandSender real, boolean plain) { this.real = real; this.plain = plain; }

    /**
     * A proxy of the console that keeps every message and forwards the call to the real sender;
     * the real sender itself when no proxy can be made.
     */
    ConsoleCommandSender sender() {
        // The proxy is stored so blewCover can match its class name and capturing() reports true.
        // If proxy creation throws, the real sender is returned and nothing sent through it is
        // captured.
        try {
            ConsoleCommandSender made = (ConsoleCommandSender) Proxy.newProxyInstance(
                ConsoleCommandSender.class.getClassLoader(),
                new Class<?>[] { ConsoleCommandSender.class },
                new Handler());
            proxy = made;
            return made;
        } catch (RuntimeException e) { return real; }
    }

    /**
     * Whether a failure, or one of its causes, shows that the server refused the proxy sender:
     * a ClassCastException naming the proxy class, or an IllegalArgumentException saying it could
     * not be made a vanilla command listener. Marks capture as found out when so.
     */
    boolean blewCover(Throwable failure) {
        // Without a proxy nothing could have been refused.
        if (proxy == null) return false;
        String proxyClass = proxy.getClass().getName();
        int depth = 0;
        // The cause chain is walked at most ten links deep, which also ends a chain that loops
        // back on itself.
        for (Throwable t = failure; t != null && depth < 10; t = t.getCause(), depth++) {
            String message = t.getMessage();
            // A cause without a message cannot be matched and is skipped.
            if (message == null) continue;
            if (t instanceof ClassCastException && message.contains(proxyClass))
                return foundOut = true;
            if (t instanceof IllegalArgumentException
                && message.startsWith("Cannot make ")
                && message.contains("vanilla command listener"))
                return foundOut = true;
        }
        return false;
    }

    /** What was kept, in order, newline-joined. */
    String output() {
        synchronized (lines) { return String.join("\n", lines); }
    }

    /** Whether output is being captured and the server has not refused the proxy. */
    boolean capturing() { return (proxy != null || fed) && !foundOut; }

    /**
     * Waits until {@code quietMillis} have passed without a new line, or {@code maxMillis} since
     * the wait began, whichever comes first.
     */
    void settle(long quietMillis, long maxMillis) throws InterruptedException {
        // Passing maxMillis as the patient limit means announced output never lengthens this wait.
        settle(quietMillis, maxMillis, maxMillis);
    }

    /**
     * As {@link #settle(long, long)}, but while the last line announces more output the wait
     * may go on until {@code patientMillis} since it began.
     */
    void settle(long quietMillis, long maxMillis, long patientMillis) throws InterruptedException {
        long quiet = TimeUnit.MILLISECONDS.toNanos(quietMillis);
        long poll = TimeUnit.MILLISECONDS.toNanos(50);
        // Resetting lastLine makes the quiet period count from the start of the wait, not from
        // lines kept before it.
        lastLine = System.nanoTime();
        long deadline = lastLine + TimeUnit.MILLISECONDS.toNanos(maxMillis);
        // The patient limit is never earlier than the normal deadline: with max 2000 and patient
        // 500 it is 2000 ms.
        long patient = lastLine + TimeUnit.MILLISECONDS.toNanos(Math.max(maxMillis, patientMillis));
        for (;;) {
            long now = System.nanoTime();
            if (pending) {
                // More output was announced: wait for it up to the patient limit.
                if (patient - now <= 0) return;
                // Moving the deadline out means that once a plain line follows the announcing one,
                // the quiet timer rather than the original maximum ends the wait. For example,
                // with quiet 300, max 1000 and patient 5000, a line ending in "..." at 400 ms and
                // a plain line at 2000 ms make the wait end near 2300 ms.
                deadline = patient;
                TimeUnit.NANOSECONDS.sleep(Math.min(poll, patient - now));
                continue;
            }
            long left = Math.min(lastLine + quiet - now, deadline - now);
            if (left <= 0) return;
            TimeUnit.NANOSECONDS.sleep(Math.min(poll, left));
        }
    }

    /** Whether a line ends in an ellipsis, announcing more output. */
    static boolean announcesMore(String line) {
        // Either three ASCII dots or the single ellipsis character counts.
        return line.endsWith("...") || line.endsWith("\u2026");
    }

    /**
     * Every call on the proxy is forwarded to the real sender, after any capture, including calls
     * that carry no message.
     */
    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("sendMessage".equals(name) && args != null) {
                // Non-text arguments, such as a sender id, give null from text and are dropped.
                for (Object a : args) capture(a);
            } else if ("sendRichMessage".equals(name) && args != null && args.length > 0) {
                captureLine(rich(args[0]));
            } else if ("sendPlainMessage".equals(name) && args != null && args.length > 0
                && args[0] instanceof String) {
                captureLine(((String) args[0]).trim());
            }
            // Unwrapping InvocationTargetException rethrows the real sender's own exception, as if
            // it had been called directly.
            try { return method.invoke(real, args); }
            catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
        }
    }

    /** A consumer that keeps each feedback message and echoes it to the real console. */
    Consumer<Object> feedback() {
        // This route does not set the proxy, so capturing() counts it only after fedByPaper has
        // set fed.
        return new Consumer<Object>() {
            @Override
            public void accept(Object message) { capture(message); echo(message); }
        };
    }

    void fedByPaper() {
        fed = true;
    }

    void abandon() {
        // Once set, capturing() stays false; nothing here clears it.
        foundOut = true;
    }

    /** Keeps a line read from the server log. */
    void logLine(String line) {
        // Only trimming happens here; colour stripping is left to captureLine when plain is set.
        captureLine(line == null ? null : line.trim());
    }

    /** Sends a string or Adventure component on to the real console. */
    private void echo(Object message) {
        try {
            if (message instanceof String) { real.sendMessage((String) message); return; }
            if (COMPONENT == null || !COMPONENT.isInstance(message)) return;
            // The Component overload is looked up by reflection because the type may be absent. A
            // ComponentLike that is not a Component is not echoed.
            ConsoleCommandSender.class.getMethod("sendMessage", COMPONENT).invoke(real, message);
        } catch (Exception | LinkageError e) { /* echoing is best effort */ }
    }

    /** Keeps a message, flattening arrays. */
    private void capture(Object message) {
        if (message == null) return;
        // Arrays, nested ones included, are flattened recursively so each element is kept as its
        // own line.
        if (message instanceof Object[]) { for (Object o : (Object[]) message) capture(o); return; }
        captureLine(text(message));
    }

    /** Keeps a non-empty line while the limits allow. */
    private void captureLine(String line) {
        // Colour codes are removed before the emptiness check, so a line of nothing but codes is
        // dropped.
        if (plain && line != null) line = withoutColours(line);
        if (line == null || line.isEmpty()) return;
        // pending follows the newest line even when the caps then refuse it. The refusal clears it
        // again so a full buffer cannot hold settle until the patient limit.
        pending = plain && announcesMore(line);
        synchronized (lines) {   // lines are added from more than one thread
            if (lines.size() >= MAX_LINES || chars >= MAX_CHARS) { pending = false; return; }
            lines.add(line);
            chars += line.length();
        }
        // Only kept lines restart the quiet timer; refused or empty lines do not.
        lastLine = System.nanoTime();
    }

    /** A string, trimmed; a Component or ComponentLike as plain text; anything else null. */
    static String text(Object message) {
        if (message instanceof String) return ((String) message).trim();
        Object component = message;
        // A ComponentLike is first turned into a Component; a failed conversion gives null.
        if (COMPONENT != null && !COMPONENT.isInstance(component)
            && COMPONENT_LIKE != null && COMPONENT_LIKE.isInstance(component)) {
            try { component = AS_COMPONENT.invoke(component); }
            catch (Exception e) { return null; }
        }
        // Anything that is still not a Component after that, or any input when Adventure is
        // absent, is not text.
        if (COMPONENT == null || !COMPONENT.isInstance(component)) return null;
        try {
            Object plain = SERIALIZE.invoke(PLAIN_SERIALIZER, component);
            return plain == null ? null : plain.toString().trim();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches angle-bracket tags whose name starts with a letter, underscore, hash or bang, such
     * as red or closing bold tags. It is used only as the fallback in rich.
     */
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z_#!][^<>]*>");
    /**
     * A section sign followed by a single letter or digit.
     */
    private static final Pattern COLOUR = Pattern.compile("\u00a7[0-9A-Za-z]");

    /** Removes section-sign colour codes and trims. */
    static String withoutColours(String s) { return COLOUR.matcher(s).replaceAll("").trim(); }

    private static final Object MINI_MESSAGE;
    private static final java.lang.reflect.Method MINI_DESERIALIZE;

    static {
        // MiniMessage loads on its own; without it rich falls back to the TAG pattern.
        Object mm = null;
        java.lang.reflect.Method deserialize = null;
        try {
            Class<?> type = Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
            mm = type.getMethod("miniMessage").invoke(null);
            deserialize = type.getMethod("deserialize", String.class);
        } catch (Exception | LinkageError e) { mm = null; deserialize = null; }
        MINI_MESSAGE = mm;
        MINI_DESERIALIZE = deserialize;
    }

    /**
     * The plain text of a MiniMessage string; without MiniMessage, or when it fails, the string
     * with its tags stripped.
     */
    static String rich(Object message) {
        if (!(message instanceof String)) return null;
        String text = (String) message;
        // The deserialized Component is reduced to plain text by text(). A null from that, as when
        // the plain serializer is missing, also falls back to tag stripping, so a red-tagged Done
        // becomes Done either way.
        if (MINI_MESSAGE != null) try {
            String plain = text(MINI_DESERIALIZE.invoke(MINI_MESSAGE, text));
            if (plain != null) return plain;
        } catch (Exception e) { /* fall back to stripping the tags */ }
        return TAG.matcher(text).replaceAll("").trim();
    }
}
