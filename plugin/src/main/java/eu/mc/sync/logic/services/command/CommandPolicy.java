/*
 * Turns raw config strings into a decision about running a command from Discord. The mode is
 * normalised, the allow and deny lists are comma-split into CommandPattern objects, and the
 * default denylist is engaged only for mode all with denyDefaults on. allows checks in a fixed
 * order: enabled, then denied (covers, including every tail of an execute or return line), then
 * mode all accepts, then the whitelist patterns via matches, then the extra allow entries in allow
 * mode only. couldAllow follows the same order for help usage lines via couldPrecede, and
 * rejectionReason follows the deny order to name the list that refused. baseCommand is the shared
 * normalisation also used by CommandPattern.
 */
package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Decides whether a command from Discord may run.
 *
 * <p>Four modes:
 * {@code off} runs nothing, {@code whitelist} runs only the whitelist commands
 * ("whitelist add *", "whitelist remove *" and "whitelist list"), {@code allow}
 * runs those plus the commands.allowed entries, {@code all} runs everything not denied.
 * Unknown or missing modes fall back to {@code whitelist}.
 *
 * <p>The commands.deny entries are checked before anything else in every mode, so no
 * allowlist entry can lift a denial. In mode {@code all} a default denylist applies as
 * well, unless commands.denyDefaults switches it off.
 */
public final class CommandPolicy {

    /** The modes a command can be run in. */
    public static final String MODE_OFF = "off";
    public static final String MODE_WHITELIST = "whitelist";
    public static final String MODE_ALLOW_LIST = "allow";
    public static final String MODE_ALL = "all";

    /** Implicit namespace, written out it equals the bare word. */
    private static final String VANILLA_NAMESPACE = "minecraft:";

    /**
     * Manages the server's whitelist in the whitelist and allow modes: adding,
     * removing and listing, but never "on", "off" or "reload".
     */
    static final List<CommandPattern> WHITELIST_COMMANDS = patterns(
            "whitelist add *", "whitelist remove *", "whitelist list");

    /**
     * Default denylist, used only in the {@code all} mode unless commands.denyDefaults
     * switches it off: operator changes, stopping, restarting and reloading.
     */
    static final List<CommandPattern> DEFAULT_DENIED = patterns("op", "deop", "stop", "restart", "reload", "rl", "shutdown", "end", "velocity reload");

    /**
     * Always one of the four MODE_ constants after normalizeMode.
     */
    private final String mode;
    /**
     * Read only in allow mode, but parsed in every mode.
     */
    private final List<CommandPattern> extraAllowed;
    private final List<CommandPattern> denied;

    /**
     * The default denylist, engaged only in mode "all" and only with denyDefaults on.
     */
    private final List<CommandPattern> defaultDenied;

    /** Raw config values, unparsable entries are ignored individually instead of failing the whole list. */
    public CommandPolicy(String mode, String allowedNames) {
        // No deny entries and default denials on; the defaults still apply only in mode all.
        this(mode, allowedNames, null);
    }

    public CommandPolicy(String mode, String allowedNames, String deniedNames) {
        this(mode, allowedNames, deniedNames, true);
    }

    /**
     * {@code denyDefaults} switches the default denylist ({@link #DEFAULT_DENIED})
     * of the {@code all} mode on or off, the entries of commands.deny remain
     * unaffected.
     */
    public CommandPolicy(String mode, String allowedNames, String deniedNames, boolean denyDefaults) {
        this.mode = normalizeMode(mode);
        this.extraAllowed = parseNames(allowedNames);
        this.denied = parseNames(deniedNames);
        // Example: mode "whitelist" with denyDefaults true still gets an empty list, so "op" there
        // is refused only because nothing allows it.
        this.defaultDenied = denyDefaults && MODE_ALL.equals(this.mode) ? DEFAULT_DENIED : Collections.emptyList();
    }

    /** True when Discord commands are allowed at all, i.e. not switched off. */
    public boolean isEnabled() {
        return !MODE_OFF.equals(mode);
    }

    /**
     * {@code true} when the command line may be run from Discord.
     *
     * @param command the raw input, a leading slash and surrounding whitespace are tolerated
     */
    public boolean allows(String command) {
        if (!isEnabled()) {
            return false;
        }
        // denied commands are refused in every mode
        if (isDenied(command)) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            // everything not explicitly excluded may be run
            return true;
        }
        // Only reached outside mode all, where a line with no command word is refused.
        if (baseCommand(command).isEmpty()) {
            return false;
        }
        // the whitelist commands run in whitelist and allow mode
        if (anyMatches(WHITELIST_COMMANDS, command)) {
            return true;
        }
        return MODE_ALLOW_LIST.equals(mode) && anyMatches(extraAllowed, command);
    }

    /**
     * Whether a command with the given usage line (for example from the server's
     * command help) could be allowed. Checks prefixes word by word: "whitelist add *"
     * could complete to "whitelist add &lt;player&gt;" (the placeholder token fills
     * the asterisk), "op" cannot complete to "experience".
     * {@code true} therefore means "not decidably forbidden", whoever needs certainty
     * uses {@link #allows} on the finished command line.
     */
    public boolean couldAllow(String usage) {
        if (!isEnabled()) {
            return false;
        }
        List<String> words = CommandPattern.usageWords(usage);
        if (words.isEmpty()) {
            return false;
        }
        // a denied command word is refused first, as in allows()
        if (isDenied(words.get(0))) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            return true;
        }
        if (anyCouldPrecede(WHITELIST_COMMANDS, words)) {
            return true;
        }
        return MODE_ALLOW_LIST.equals(mode) && anyCouldPrecede(extraAllowed, words);
    }

    /** Whether any of the patterns could complete to the usage line. */
    private static boolean anyCouldPrecede(List<CommandPattern> patterns, List<String> words) {
        for (CommandPattern pattern : patterns) {
            if (pattern.couldPrecede(words)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether commands.deny or the default denylist covers the command line,
     * regardless of the mode.
     */
    private boolean isDenied(String command) {
        // commands.deny is checked first, the same order rejectionReason uses.
        return deniedBy(denied, command) || deniedBy(defaultDenied, command);
    }

    /**
     * True when one of the patterns covers the command line or, for a wrapping
     * command like execute, any tail of it (see {@link #withWrapped}).
     */
    private static boolean deniedBy(List<CommandPattern> patterns, String command) {
        for (String part : withWrapped(command)) {
            if (anyCovers(patterns, part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The command lines that {@link #deniedBy} tests against: the input itself
     * and, when it starts with a wrapping command ({@link #WRAPPERS}), every tail
     * of its words, since any of them could be a command the server runs.
     * This is coarse on purpose and may deny more than needed.
     */
    static List<String> withWrapped(String command) {
        String base = baseCommand(command);
        int colon = base.indexOf(':');
        // baseCommand has already removed "minecraft:", and the colon cut removes any other
        // namespace, so "foo:execute" also counts as a wrapper.
        if (!WRAPPERS.contains(colon < 0 ? base : base.substring(colon + 1))) {
            return Collections.singletonList(command);
        }
        // Example: "execute as @a run op bob" yields the full line and the tails "as @a run op
        // bob", "@a run op bob", "run op bob", "op bob" and "bob"; "op bob" is covered by "op", so
        // the line is denied.
        String[] words = command.trim().split("\\s+");
        List<String> parts = new ArrayList<>();
        // The full line goes in unchanged; case and slashes are left for covers to normalise.
        parts.add(command);
        for (int start = 1; start < words.length; start++) {
            StringBuilder tail = new StringBuilder(words[start]);
            for (int i = start + 1; i < words.length; i++) {
                tail.append(' ').append(words[i]);
            }
            parts.add(tail.toString());
        }
        return parts;
    }

    /** Commands that can carry another command in their arguments. */
    private static final List<String> WRAPPERS = Arrays.asList(
            "execute", "return");

    private static boolean anyCovers(List<CommandPattern> patterns, String command) {
        for (CommandPattern pattern : patterns) {
            if (pattern.covers(command)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyMatches(List<CommandPattern> patterns, String command) {
        for (CommandPattern pattern : patterns) {
            if (pattern.matches(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Human readable reason why {@link #allows} rejects the command, for the Discord reply.
     */
    public String rejectionReason(String command) {
        if (!isEnabled()) {
            return "Commands from Discord are disabled (commands.mode: off).";
        }
        // Same order as isDenied, so the message names the list that actually caused the refusal.
        if (deniedBy(denied, command)) {
            return "Command '" + baseCommand(command)
                    + "' is blocked on this server (commands.deny).";
        }
        if (deniedBy(defaultDenied, command)) {
            return "Command '" + baseCommand(command)
                    + "' is blocked on this server (blocked by default under commands.mode: all, see commands.denyDefaults).";
        }
        // Any other case, including commands that do not match an allow pattern in the current
        // mode.
        return "Command '" + baseCommand(command)
                + "' is not allowed (commands.mode: " + mode + ").";
    }

    public String getMode() {
        return mode;
    }

    /**
     * The allow patterns for this mode: the whitelist commands, plus the
     * commands.allowed entries in allow mode.
     * Empty list for "off" (nothing allowed) or "all".
     */
    public List<CommandPattern> allowedPatterns() {
        // Mode all returns empty because it relies only on denials, not on allow patterns.
        if (!isEnabled() || MODE_ALL.equals(mode)) {
            return Collections.emptyList();
        }
        // Copied so the shared WHITELIST_COMMANDS list stays untouched and the result can be
        // wrapped unmodifiable.
        List<CommandPattern> all = new ArrayList<>(WHITELIST_COMMANDS);
        if (MODE_ALLOW_LIST.equals(mode)) {
            all.addAll(extraAllowed);
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * The base command word of a command line, lowercased, without leading slashes,
     * without namespace ("minecraft:" is the same as the bare word) and without arguments.
     * Empty if there is no command word.
     */
    public static String baseCommand(String command) {
        if (command == null) {
            return "";
        }
        String trimmed = command.trim();
        // Trims after each slash, so "/ /say hi" yields "say".
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        // Cuts at the first Unicode whitespace, so only the command word remains.
        int space = indexOfWhitespace(trimmed);
        if (space >= 0) {
            trimmed = trimmed.substring(0, space);
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Only the vanilla namespace is removed here; "essentials:op" stays as it is.
        if (lower.startsWith(VANILLA_NAMESPACE)) {
            lower = lower.substring(VANILLA_NAMESPACE.length());
        }
        return lower;
    }

    /** Index of the first Unicode whitespace character, or -1. */
    private static int indexOfWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String normalizeMode(String mode) {
        if (mode == null) {
            return MODE_WHITELIST;
        }
        String normalized = mode.trim().toLowerCase(Locale.ROOT);
        if (MODE_OFF.equals(normalized) || MODE_ALLOW_LIST.equals(normalized)
                || MODE_ALL.equals(normalized) || MODE_WHITELIST.equals(normalized)) {
            return normalized;
        }
        // Example: a typo such as "allowlist" falls back to the narrow whitelist mode rather than
        // opening anything up.
        return MODE_WHITELIST;
    }

    private static List<CommandPattern> parseNames(String names) {
        if (names == null) {
            return Collections.emptyList();
        }
        // Example: "tp *, ,give" gives two patterns, because the blank entry parses to null and
        // patterns drops it.
        return patterns(names.split(","));
    }

    private static List<CommandPattern> patterns(String... values) {
        List<CommandPattern> parsed = new ArrayList<>();
        for (String value : values) {
            CommandPattern pattern = CommandPattern.parse(value);
            if (pattern != null) {
                parsed.add(pattern);
            }
        }
        return Collections.unmodifiableList(parsed);
    }
}
