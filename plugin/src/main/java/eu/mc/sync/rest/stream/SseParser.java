/*
 * State carries across feed calls. data builds up the current event, and tooLong marks an event
 * that overflowed until its closing blank line. lastId persists across events because dispatch
 * never clears it.
 */
package eu.mc.sync.rest.stream;

/**
 * Turns the lines of an {@code text/event-stream} body into complete events.
 *
 * <ul>
 *   <li>An event is a block of lines ended by a blank line.  A block without
 *       {@code data:} lines is not an event and is dropped.</li>
 *   <li>A line starting with {@code :} is a comment.</li>
 *   <li>Only one space directly behind the first colon is stripped; the
 *       remaining leading spaces belong to the value.</li>
 *   <li>Several {@code data:} lines are joined with {@code \n}.</li>
 *   <li>The value of the last {@code id:} line is kept and available through
 *       {@link #lastId()}.</li>
 * </ul>
 */
public final class SseParser {
	/**
	 * Upper bound for one event.  An event that does not fit is dropped.
	 */
	public static final int MAX_EVENT_CHARS = 1024 * 1024;
	
	private final StringBuilder data = new StringBuilder();
	
	private boolean tooLong;
	
	private String lastId;
	
	/**
	 * Feeds one line.  Returns the finished {@code data} payload when the
	 * line closed an event, and {@code null} otherwise.
	 */
	public String feed(String line) {
		// A null line closes the event just as a blank line does.
		if (line == null || line.isEmpty()) {
			return dispatch();
		}
		
		if (line.charAt(0) == ':') {
			// Comment line, for example a keep-alive.  It must not reset
			// anything.
			return null;
		}
		
		int colon = line.indexOf(':');
		
		// Without a colon the whole line is the field name and the value is empty; so data:a
		// followed by a bare data line yields a plus a newline, while a bare data line alone adds
		// nothing and produces no event.
		String field = colon < 0 ? line : line.substring(0, colon);
		String value = colon < 0 ? "" : stripLeadingSpace(line.substring(colon + 1));
		
		if ("data".equals(field)) {
			// The +1 counts the joining newline. Once over the limit, the rest of the event is
			// discarded: later data lines are ignored until the blank line.
			if (tooLong || data.length() + value.length() + 1 > MAX_EVENT_CHARS) {
				tooLong = true;
				data.setLength(0);
			} else {
				if (data.length() > 0) {
					data.append('\n');
				}
				
				data.append(value);
			}
		} else if ("id".equals(field)) {
			lastId = value;
		}
		// "event:", "retry:" and unknown fields are ignored.  The event type
		// is inside the JSON payload.
		
		return null;
	}
	
	/** The value of the last {@code id:} line seen, or {@code null} before any. */
	public String lastId() {
		return lastId;
	}
	
	private String dispatch() {
		// Resets the overflow flag, so the next event starts clean.
		if (tooLong) {
			tooLong = false;
			data.setLength(0);
			
			return null;
		}
		
		if (data.length() == 0) {
			return null;
		}
		
		String payload = data.toString();
		
		data.setLength(0);
		
		return payload;
	}
	
	private String stripLeadingSpace(String value) {
		return value.startsWith(" ") ? value.substring(1) : value;
	}
}
