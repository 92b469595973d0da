/*
 * Hides the arguments of logged player commands that may carry passwords or private messages, but
 * keeps the command name visible.
 */
package eu.mc.sync.logic.services.console;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayerCommands {

	static final String HIDDEN = "[hidden]";

	private static final Pattern LOGGED =
			Pattern.compile("(issued server command: /|executed command:? /)([^\\s:]+:)?(\\S+)(\\s.*)?$");

	private static final Set<String> HIDDEN_ARGUMENTS =
			new HashSet<>(Arrays.asList("login", "l", "log",
					"register", "reg", "changepassword", "changepass", "changepw", "cp",
					"unregister", "unreg", "email", "totp", "2fa", "authme", "auth", "account", "setpassword",
					// chat
					"msg", "tell", "w", "whisper", "m", "t", "pm", "dm", "r", "reply",
					"mail", "emsg", "etell", "ewhisper", "em", "et", "er", "ereply"));

	private PlayerCommands() {
	}

	private static final Pattern CONNECT =
			Pattern.compile("(?i)^(\\s+connect)\\s+\\S.*$");

	public static String redact(String line) {
		// Lines without a slash, and commands without arguments, come back unchanged.
		if (line == null || line.indexOf('/') < 0) return line;
		Matcher m = LOGGED.matcher(line);
		if (!m.find() || m.group(4) == null || m.group(4).trim().isEmpty()) return line;
		// Group 2 takes off a namespace prefix, so /minecraft:tell is checked as tell.
		var command = m.group(3).toLowerCase(Locale.ROOT);
		if ("mcsync".equals(command)) {
			Matcher connect = CONNECT.matcher(m.group(4));
			// For mcsync only the connect subcommand is masked: /mcsync connect abc becomes
			// /mcsync connect [hidden].
			return connect.matches() ? line.substring(0, m.start(4)) + connect.group(1) + " " + HIDDEN : line;
		}
		if (!HIDDEN_ARGUMENTS.contains(command)) return line;
		// For example, /msg Steve hi ends as /msg [hidden].
		return line.substring(0, m.start(4)) + " " + HIDDEN;
	}
}
