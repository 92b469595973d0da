/*
 * Reads a Log4j LogEvent purely through reflection and turns it into what a console line needs:
 * numeric level, level name, timestamp and cleaned text. Each accessor finds its zero-argument
 * public method through method, which caches Method objects per runtime class and name. intLevel,
 * levelName and timeMillis swallow every failure and answer INFO or the current time. text lets
 * its exceptions through to the appender's capture, which catches them.
 */
package eu.mc.sync.logic.services.console;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Read-only access to one Log4j {@code LogEvent}, by reflection, so that no
 * Log4j class is referenced at compile time.
 *
 * <p>Every method is reached by {@code Method}, and the level, name and time
 * accessors degrade to a default answer instead of throwing.</p>
 */
final class ConsoleEvent {

    /** {@code Level.INFO}, the gate for lines that belong on the console. */
    static final int INFO = 400;

    /** ESC, the start of an ANSI escape sequence. */
    private static final char ESCAPE = '\u001B';

    /** The Minecraft formatting sign. One sign plus one command char. */
    private static final char SECTION = '\u00A7';

    private ConsoleEvent() {
    }

    /** Public methods cached per receiver class. */
    private static final ClassValue<Map<String, Method>> METHODS = new ClassValue<Map<String, Method>>() {
        @Override
        protected Map<String, Method> computeValue(Class<?> type) {
            // One map per event or message class; the map is concurrent because appends arrive
            // from many threads at once.
            return new ConcurrentHashMap<String, Method>();
        }
    };

    static Method method(Class<?> type, String name) throws NoSuchMethodException {
        Map<String, Method> known = METHODS.get(type);
        Method method = known.get(name);
        // Two threads can miss at the same time and both call getMethod; both store the same
        // Method, so the race costs only an extra lookup. getMethod finds only public methods, and
        // only ones without parameters.
        if (method == null) {
            method = type.getMethod(name);
            known.put(name, method);
        }
        return method;
    }

    /** Whether the line is INFO or more severe, and so belongs on the console. */
    static boolean belongsOnTheConsole(int intLevel) {
        // Log4j gives more severe levels lower numbers (ERROR 200, WARN 300, INFO 400, DEBUG 500),
        // so DEBUG and TRACE fall outside.
        return intLevel <= INFO;
    }

    /**
     * The {@code Level.intLevel()} of this event.
     *
     * @return the level, or {@link #INFO} when it cannot be determined
     */
    static int intLevel(Object event) {
        try {
            Object level = method(event.getClass(), "getLevel").invoke(event);
            if (level == null) {
                return INFO;
            }
            Object value = method(level.getClass(), "intLevel").invoke(level);
            // An answer that is not an Integer is treated like a failure and mapped to INFO.
            return value instanceof Integer ? (Integer) value : INFO;
        } catch (Throwable t) {
            return INFO;
        }
    }

    /** The level name ({@code INFO}, {@code WARN}, ...) for the upload. */
    static String levelName(Object event) {
        try {
            Object level = method(event.getClass(), "getLevel").invoke(event);
            return level == null ? "INFO" : level.toString();
        } catch (Throwable t) {
            return "INFO";
        }
    }

    static long timeMillis(Object event) {
        try {
            Object millis = method(event.getClass(), "getTimeMillis").invoke(event);
            // An event without a usable time is stamped with the time of capture instead.
            return millis instanceof Long ? (Long) millis : System.currentTimeMillis();
        } catch (Throwable t) {
            return System.currentTimeMillis();
        }
    }

    /**
     * The log line: the formatted message, formatting stripped, and a thrown
     * exception appended as its type and message.
     */
    static String text(Object event) throws Exception {
        Object message = method(event.getClass(), "getMessage").invoke(event);
        Object formatted = message == null ? null
                : method(message.getClass(), "getFormattedMessage").invoke(message);
        StringBuilder line = new StringBuilder();
        if (formatted != null) {
            line.append(strip(formatted.toString()));
        }
        // Example: a message of §aHello, a newline and world, thrown with IOException("disk
        // full"), gives Hello world | java.io.IOException: disk full. Without a message, the
        // separator is left out.
        Object thrown = method(event.getClass(), "getThrown").invoke(event);
        if (thrown instanceof Throwable) {
            Throwable error = (Throwable) thrown;
            if (line.length() > 0) {
                line.append(" | ");
            }
            line.append(error.getClass().getName());
            if (error.getMessage() != null) {
                line.append(": ").append(strip(error.getMessage()));
            }
        }
        return line.toString().trim();
    }

    /**
     * Remove ANSI escapes and {@code §} formatting, collapse line breaks to
     * spaces.
     */
    static String strip(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder clean = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            // Example: ESC [ 3 1 m Red. The inner loop moves index onto the 1, the next increment
            // lands on the m, and the for loop's own increment steps past it, leaving Red. An ESC
            // not followed by [ is kept.
            if (current == ESCAPE && index + 1 < text.length() && text.charAt(index + 1) == '[') {
                // Skip parameters up to and including the letter that ends the sequence.
                while (index + 1 < text.length() && !Character.isLetter(text.charAt(index + 1))) {
                    index++;
                }
                index++;
            } else if (current == SECTION && index + 1 < text.length()) {
                index++;
            } else if (current == '\r') {
                // Dropped on its own: \r\n collapses to one space, not two.
            } else {
                // A lone \n also becomes exactly one space.
                clean.append(current == '\n' ? ' ' : current);
            }
        }
        return clean.toString().trim();
    }
}
