/*
 * Normalises a pasted API token and decides which token to connect with. clean strips invisible
 * characters, surrounding whitespace and matched quote pairs. isConfigured rejects an empty or
 * placeholder result, and configuredOr prefers the file's token over the environment variable's.
 */
package eu.mc.sync.config;

/**
 * Turns what someone pasted into config.txt into a token worth sending.
 *
 * <p>Tokens copied out of a dashboard, a chat message or a PDF can arrive with
 * quotes around them, a trailing space, or a non-breaking space. Stripping
 * these makes config.txt tolerant of the way tokens get copied.
 */
public final class ApiToken {

	/**
	 * Compared only after clean, so a quoted or padded placeholder still counts as not configured.
	 */
	public static final String PLACEHOLDER = "YOUR_API_TOKEN";

	/** The environment variable that supplies the token when config.txt holds none. */
	public static final String ENVIRONMENT = "MC_SYNC_TOKEN";

	/** Quote pairs that may wrap a pasted token. Removed only when matched. */
	private static final String[][] QUOTES = {
			{ "\"", "\"" }, { "'", "'" }, { "`", "`" },
			{ "\u201c", "\u201d" }, { "\u201d", "\u201d" }, { "\u201e", "\u201c" },
			{ "\u2018", "\u2019" }, { "\u2019", "\u2019" }, { "\u00ab", "\u00bb" } };

	private ApiToken() {
		// static helper
	}


	/**
	 * The token as it should be sent: trimmed, free of invisible whitespace and
	 * of quotes wrapped around it.
	 */
	public static String clean(final String raw) {
		if (raw == null)
			return "";
		String token = withoutInvisible(raw);
		// Repeats trim-then-unquote until a pass changes nothing, which peels nested wrapping. For
		// "'abc'" padded with spaces, pass one trims and removes the double quotes, pass two
		// removes the single quotes, and pass three sees abc unchanged and returns it.
		while (true) {
			final String before = token;
			token = token.trim();
			for (final String[] pair : QUOTES) {
				// The length test stops a lone quote character, such as a token that is just one
				// double quote, from matching as both the opening and the closing mark.
				if (token.length() >= pair[0].length() + pair[1].length()
						&& token.startsWith(pair[0])
						&& token.endsWith(pair[1])) {
					token = token.substring(pair[0].length(), token.length() - pair[1].length());
					// Only one pair comes off per pass, so the next pass trims again before
					// looking at the next layer; this handles spaces between a quote and the
					// token.
					break;
				}
			}
			if (token.equals(before))
				return token;
		}
	}


	/**
	 * Whether config.txt holds a token a connection should be attempted with.
	 */
	public static boolean isConfigured(final String raw) {
		final String token = clean(raw);
		return !token.isEmpty() && !PLACEHOLDER.equals(token);
	}


	/**
	 * The token to connect with: config.txt's when it holds one, otherwise the
	 * {@value #ENVIRONMENT} environment variable, otherwise nothing.
	 */
	public static String configuredOrEnvironment(final String fileToken) {
		return configuredOr(fileToken, System.getenv(ENVIRONMENT));
	}


	/**
	 * The decision behind {@link #configuredOrEnvironment}, with the environment
	 * value passed in.
	 */
	static String configuredOr(final String fileToken, final String environmentToken) {
		if (isConfigured(fileToken))
			return clean(fileToken);
		// An unset variable arrives as null and cleans to empty, so with neither source usable the
		// result is the empty string.
		return isConfigured(environmentToken) ? clean(environmentToken) : "";
	}

	private static String withoutInvisible(final String raw) {
		final StringBuilder out = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			final char c = raw.charAt(i);
			// The first group of characters is dropped outright. The second becomes an ordinary
			// space, because String.trim only strips characters up to the plain space and would
			// otherwise leave them on the ends of the token.
			switch (c) {
			case '\u200b':
			case '\u200c':
			case '\u200d':
			case '\u2060':
			case '\ufeff':
				break;
			case '\u00a0':
			case '\u202f':
			case '\u2007':
				out.append(' ');
				break;
			default:
				out.append(c);
				break;
			}
		}
		return out.toString();
	}
}
