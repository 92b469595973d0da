/*
 * Collects the log lines of one named thread as a Lines callback, up to 30 lines and 1500
 * characters, until close; output joins them with newlines.
 */
package eu.mc.sync.logic.services.console;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ThreadOutput implements LogTap.Lines {

	public static final int MAX_LINES = 30;

	public static final int MAX_CHARS = 1500;

	private static final Pattern ANSI = Pattern.compile("\u001B\\[[;\\d]*[A-Za-z]");

	private static final Pattern COLOUR = Pattern.compile("§[0-9A-Za-z]");

	private final String thread;
	private final List<String> lines = new ArrayList<>();
	private int chars;

	private volatile boolean open = true;

	public ThreadOutput(String thread) {
		this.thread = thread;
	}

	@Override
	public void line(String loggerName, String threadName, long timeMillis, String text) {
		if (!open || text == null || !thread.equals(threadName)) return;
		// ANSI escape sequences and section-sign colour codes are removed before the blank check.
		var clean = COLOUR.matcher(ANSI.matcher(text).replaceAll("")).replaceAll("").trim();
		if (clean.isEmpty()) return;
		synchronized (lines) {
			if (lines.size() >= MAX_LINES || chars >= MAX_CHARS) return;
			// The line that crosses the character limit is cut: with 1400 characters held, a
			// 300-character line keeps 100, and later lines are refused.
			var taken = clean.length() > MAX_CHARS - chars ? clean.substring(0, MAX_CHARS - chars) : clean;
			lines.add(taken);
			chars += taken.length();
		}
	}

	public void close() {
		open = false;
	}

	public String output() {
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}
}
