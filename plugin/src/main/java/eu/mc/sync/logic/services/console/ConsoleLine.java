/*
 * Holds one captured line in the form the buffer and upload use: a timestamp, a level name, and
 * text that the constructor cuts, passes through Credentials.redactLine and shortens, in that
 * order. Because all three steps happen once at construction, weight is fixed, and ConsoleBuffer
 * can size batches without reading the text again.
 */
package eu.mc.sync.logic.services.console;

/**
 * One log line on its way to the hub. Immutable, and already redacted and
 * shortened at capture time, so the buffer weight is known up front.
 */
public final class ConsoleLine {

    /** The most characters one line may carry into a batch. */
    static final int MAX_LENGTH = 2_000;

    /** Longer text is cut to about this length before redaction. */
    static final int REDACT_WINDOW = 4_000;

    private final long at;
    private final String level;
    private final String text;

    public ConsoleLine(long at, String level, String text) {
        this.at = at;
        // A null or empty level becomes INFO, so weight and the upload never see an empty level.
        this.level = level == null || level.isEmpty() ? "INFO" : level;
        this.text = shorten(Credentials.redactLine(precut(text)));
    }

    public long at() {
        return at;
    }

    public String level() {
        return level;
    }

    public String text() {
        return text;
    }

    /** The line's contribution to a batch, in characters. Approximate on purpose. */
    int weight() {
        return text.length() + level.length();
    }

    static String precut(String value) {
        if (value == null || value.length() <= REDACT_WINDOW) {
            return value;
        }
        // Prefer a word boundary, so a token is not split at the edge of the window.
        int end = REDACT_WINDOW;
        // Scans back from index 4000 to 2001; the first whitespace found becomes the cut and is
        // itself left out. Example: a 10000 char text whose last space at or before 4000 sits at
        // 3500 is cut to 3500 chars, and with no whitespace in that range the cut stays at 4000.
        for (int i = REDACT_WINDOW; i > MAX_LENGTH; i--) {
            if (Character.isWhitespace(value.charAt(i))) {
                end = i;
                break;
            }
        }
        // Never cut between the two halves of a surrogate pair.
        if (Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(0, end);
    }

    private static String shorten(String value) {
        if (value == null) {
            return "";
        }
        // The result is at most 2000 chars: 1999 kept plus the single ellipsis char.
        return value.length() <= MAX_LENGTH ? value : value.substring(0, MAX_LENGTH - 1) + "\u2026";
    }
}
