/*
 * Represents one config pattern as lowercase words, with the first word normalised through
 * CommandPolicy.baseCommand, plus an anchored flag taken from a trailing "$". It offers three
 * checks with different rules. matches is the allowlist test and needs an exact word count for
 * multi-word or anchored patterns; there a wildcard rejects selectors. covers is the denylist
 * prefix test; its wildcard also accepts selectors and it ignores any namespace on the command
 * word. couldPrecede tests usage lines for prefix compatibility, treating placeholders and
 * alternations as possible fits. All three tokenize with the same private words method.
 */
package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One allowed (or denied) command pattern, matched word by word. Matching is case
 * insensitive and ignores extra whitespace; the command word is compared without
 * leading slashes and the minecraft: namespace. "*" stands for any single word.
 */
public final class CommandPattern {

    /** Wildcard for any single word. */
    private static final String ANY_WORD = "*";

    /**
     * Start of a target selector. A wildcard never matches it in {@link #matches},
     * it must be written out.
     */
    private static final String SELECTOR = "@";

    /**
     * Suffix that pins a pattern to the end: nothing may come after its last word.
     */
    private static final String END = "$";

    /** True when the pattern ended with the end marker. */
    private final boolean anchored;

    /** Words in lowercase, the first one already stripped of slashes and the namespace. */
    private final List<String> words;

    /**
     * Only created through parse, which guarantees a non-empty list with a non-empty first word.
     */
    private CommandPattern(List<String> words, boolean anchored) {
        this.words = words;
        this.anchored = anchored;
    }

    /**
     * Parses a human written pattern like "whitelist add *" or "scoreboard *".
     * Returns null for null or blank input or an empty command word.
     */
    public static CommandPattern parse(String pattern) {
        if (pattern == null) {
            return null;
        }
        List<String> words = words(pattern);
        // the end marker is removed before the emptiness check
        boolean anchored = stripEnd(words);
        if (words.isEmpty()) {
            return null;
        }
        // the command word is compared without slash and namespace
        words.set(0, CommandPolicy.baseCommand(words.get(0)));
        if (words.get(0).isEmpty()) {
            return null;
        }
        return new CommandPattern(words, anchored);
    }

    /**
     * Removes the end marker from the last word, reports whether there
     * was one.
     */
    private static boolean stripEnd(List<String> words) {
        if (words.isEmpty()) {
            return false;
        }
        int last = words.size() - 1;
        String word = words.get(last);
        if (!word.endsWith(END)) {
            return false;
        }
        String name = word.substring(0, word.length() - END.length());
        if (name.isEmpty()) {
            words.remove(last);
        } else {
            words.set(last, name);
        }
        return true;
    }

    /**
     * Whether a command must have exactly as many words as the pattern:
     * anchored patterns and patterns of more than one word.
     */
    private boolean isWhole() {
        // Example: "op" matches "op alice", while "op $" matches only "op" itself.
        return anchored || words.size() > 1;
    }

    /**
     * {@code true} when the command line matches this pattern. Anchored patterns
     * and patterns of more than one word need exactly as many words: "whitelist add *"
     * covers every add, never "whitelist" alone. A bare single word pattern
     * matches its command with any arguments. A wildcard never matches a selector.
     */
    public boolean matches(String command) {
        List<String> actual = words(command);
        // Example: "whitelist add *" rejects "whitelist" (too short) and "whitelist add a b" (too
        // long).
        if (actual.isEmpty() || actual.size() < words.size()
                || (isWhole() && actual.size() > words.size())) {
            return false;
        }
        // the namespace is ignored on the command itself, just like in the pattern
        actual.set(0, CommandPolicy.baseCommand(actual.get(0)));
        for (int i = 0; i < words.size(); i++) {
            String expected = words.get(i);
            // A single-word pattern "*" therefore matches any command whose first word does not
            // start with "@".
            if (ANY_WORD.equals(expected)) {
                // a wildcard never matches a target selector
                if (actual.get(i).startsWith(SELECTOR)) {
                    return false;
                }
                continue;
            }
            if (!expected.equals(actual.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the pattern covers the start of the command; unless anchored, no
     * matter what follows it. The command word also counts without any namespace,
     * so "execute" covers "minecraft:execute <cmd>". This is the denylist
     * semantics.
     */
    public boolean covers(String command) {
        List<String> actual = words(command);
        // An empty command fails here, because every parsed pattern has at least one word, so
        // actual.get(0) below is always safe.
        if (actual.size() < words.size() || (anchored && actual.size() > words.size())) {
            return false;
        }
        String first = CommandPolicy.baseCommand(actual.get(0));
        String expectedFirst = words.get(0);
        // baseCommand strips only "minecraft:", and withoutNamespace strips any namespace, so "op"
        // also covers "essentials:op bob".
        if (!expectedFirst.equals(first) && !expectedFirst.equals(withoutNamespace(first))) {
            return false;
        }
        for (int i = 1; i < words.size(); i++) {
            String expected = words.get(i);
            // Unlike matches, a wildcard here also accepts selectors, so denying "tp *" still
            // covers "tp @a".
            if (ANY_WORD.equals(expected) || expected.equals(actual.get(i))) {
                continue;
            }
            return false;
        }
        return true;
    }

    /** The command name behind the namespace ("minecraft:op" becomes "op"). */
    private static String withoutNamespace(String word) {
        int colon = word.indexOf(':');
        return colon < 0 ? word : word.substring(colon + 1);
    }

    /**
     * Whether the word path of a usage line could still complete to this
     * pattern: prefix matching over the words both have. Placeholder tokens of
     * the help text (like "&lt;player&gt;" or "[message]") count as wildcards,
     * alternations count when one option fits. Used by
     * {@link CommandPolicy#couldAllow}; the answer may be over-permissive.
     */
    public boolean couldPrecede(List<String> usage) {
        // A non-anchored pattern accepts usages longer or shorter than itself, as long as the
        // shared words fit.
        if (usage.isEmpty() || (anchored && usage.size() > words.size())) {
            return false;
        }
        // Copied so the caller's list keeps its slash and namespace.
        List<String> actual = new ArrayList<>(usage);
        // the command word is compared without slash and namespace
        actual.set(0, CommandPolicy.baseCommand(actual.get(0)));
        // Example: "whitelist add *" against "/whitelist (add|remove) <player>" compares three
        // words; "(add|remove)" offers "add", so the result is true.
        int shared = Math.min(words.size(), actual.size());
        for (int index = 0; index < shared; index++) {
            if (!compatible(words.get(index), actual.get(index))) {
                return false;
            }
        }
        return true;
    }

    /** Whether a usage word could stand for the pattern word, placeholders and alternations count. */
    private static boolean compatible(String expected, String actual) {
        if (ANY_WORD.equals(expected)) {
            return true;
        }
        // Lowercased again because a caller may pass words that did not come from usageWords.
        String word = actual.toLowerCase(Locale.ROOT);
        if (isPlaceholder(word)) {
            return true;
        }
        if (isAlternation(word)) {
            for (String option : alternatives(word)) {
                if (expected.equals(option)) {
                    return true;
                }
            }
            return false;
        }
        return expected.equals(word);
    }

    /** A single token of the usage text that stands for an argument. */
    private static boolean isPlaceholder(String word) {
        // A word starting with "[" counts as a placeholder first, so "[add|remove]" acts as a
        // wildcard and never reaches the alternation check.
        return word.startsWith("<") || word.startsWith("[");
    }

    /** A literal alternation, written by convention in parentheses. */
    private static boolean isAlternation(String word) {
        return word.startsWith("(") && word.contains("|");
    }

    /** The options of an alternation like "(lookat|coordinates|position|chunk)". */
    private static List<String> alternatives(String word) {
        // Example: "(lookat|chunk)" has its brackets stripped to "lookat|chunk", which gives the
        // options lookat and chunk.
        String inner = word.replaceAll("^[(\\[]+", "").replaceAll("[)\\]]+$", "");
        List<String> options = new ArrayList<>();
        for (String option : inner.split("\\|")) {
            String trimmed = option.trim();
            if (!trimmed.isEmpty()) {
                options.add(trimmed);
            }
        }
        return options;
    }

    /**
     * The words of a usage line, same tokenizing as {@link #matches}. Slashes
     * and namespaces stay in place, {@link #couldPrecede} strips them from the first word.
     */
    public static List<String> usageWords(String usage) {
        return words(usage);
    }

    /** The base command word, already without the namespace. */
    public String commandWord() {
        return words.get(0);
    }

    @Override
    public String toString() {
        String joined = String.join(" ", words);
        // Re-adds "$" as its own word; parse accepts that form, so the text parses back to an
        // equal pattern.
        return anchored ? joined + " " + END : joined;
    }

    /** Splits on whitespace and lowercases, dropping empty words. */
    private static List<String> words(String value) {
        List<String> words = new ArrayList<>();
        if (value == null) {
            return words;
        }
        // Trimming first avoids a leading empty token; blank input still splits to [""], which the
        // empty check drops.
        for (String word : value.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }
}
