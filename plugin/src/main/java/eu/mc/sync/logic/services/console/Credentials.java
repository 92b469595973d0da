/*
 * Masks secrets in console text: the user info before an @ in URLs, and values after password-,
 * token- or key-like names, become the hidden marker.
 */
package eu.mc.sync.logic.services.console;

import java.util.regex.Pattern;

public final class Credentials {

	static final String HIDDEN = "[hidden]";

	private static final Pattern USER_INFO =
			Pattern.compile("(?i)\\b([a-z][a-z0-9+.-]*://)[^/\\s@]+@");

	private static final Pattern KEY_VALUE =
			Pattern.compile("(?i)\\b((?:pass(?:word|wd)?|pwd|secret|token|api[_-]?key"
							+ "|access[_-]?key|authorization)[\"']?\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'"
							+ "|(?:(?:bearer|basic|digest|negotiate|ntlm|token)\\s+)?[^\\s,;]+)");

	private Credentials() {
	}

	public static String redact(String line) {
		if (line == null || line.isEmpty()) return line;
		var clean = line;
		if (clean.indexOf('@') >= 0) {
			clean = USER_INFO.matcher(clean).replaceAll("$1" + HIDDEN + "@");
		}
		if (clean.indexOf('=') >= 0 || clean.indexOf(':') >= 0) {
			clean = KEY_VALUE.matcher(clean).replaceAll("$1" + HIDDEN);
		}
		return clean;
	}

	public static String redactLine(String line) {
		// Credentials are masked first, then IP addresses, then player command arguments.
		return PlayerCommands.redact(IpAddresses.redact(redact(line)));
	}
}
