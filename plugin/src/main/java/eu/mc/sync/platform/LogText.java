/*
 * Formats text for log lines. withTrace appends a trimmed stack trace that follows a chain of
 * causes, and oneLine flattens any text so it cannot span lines or carry control characters. Both
 * are static and keep no state.
 */
package eu.mc.sync.platform;

/**
 * Text helpers for log output: bounded stack traces and single-line text.
 */
public final class LogText {

    static final int MAX_FRAMES = 12;
    static final int MAX_CAUSES = 5;

    private LogText() {
    }

    /** Appends {@code cause}'s stack trace to {@code message}: a header line per cause and at most
     *  {@link #MAX_FRAMES} frames each, following at most {@link #MAX_CAUSES} causes. A cause that is its
     *  own cause is printed once. */
    public static String withTrace(String message, Throwable cause) {
        if (cause == null) {
            return message;
        }
        String nl = System.lineSeparator();
        StringBuilder out = new StringBuilder(message);
        Throwable current = cause;
        int depth = 0;
        // depth <= MAX_CAUSES lets the loop print the top throwable plus up to MAX_CAUSES causes,
        // six headers in all.
        while (current != null && depth <= MAX_CAUSES) {
            out.append(nl).append(depth == 0 ? "" : "Caused by: ").append(current);
            StackTraceElement[] frames = current.getStackTrace();
            // Example: a 40-frame throwable prints 12 frames and then a line reading ... 28 more.
            int shown = Math.min(frames.length, MAX_FRAMES);
            for (int i = 0; i < shown; i++) {
                out.append(nl).append("\tat ").append(frames[i]);
            }
            if (frames.length > shown) {
                out.append(nl).append("\t... ").append(frames.length - shown).append(" more");
            }
            Throwable next = current.getCause();
            // Only a direct self-reference is caught here; the depth bound ends any longer cycle.
            current = next == current ? null : next;
            depth++;
        }
        return out.toString();
    }

    /**
     * Collapses the text onto one line. Each line separator ({@code \r\n} counting as one) becomes
     * {@code " | "}, other control and bidi control characters become a space. Format codes are stripped
     * first. {@code null} becomes the empty string.
     */
    public static String oneLine(String text) {
        if (text == null) {
            return "";
        }
        text = FormatCodes.strip(text);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r' || c == '\n' || c == 0x2028 || c == 0x2029 || c == 0x0085) {
                // Example: a\r\nb yields a | b, while a\n\nb yields a |  | b.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                out.append(" | ");
            } else if (Character.isISOControl(c) || isBidiControl(c)) {
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The directional formatting characters that can reorder how the text around them is
     * displayed.
     */
    private static boolean isBidiControl(char c) {
        return (c >= '\u202a' && c <= '\u202e')
                || (c >= '\u2066' && c <= '\u2069')
                || c == '\u200e' || c == '\u200f' || c == '\u061c';
    }
}
