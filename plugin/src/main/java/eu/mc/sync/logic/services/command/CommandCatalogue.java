/*
 * Reads a Brigadier command dispatcher through reflection and renders what it finds as a count
 * line followed by command lines. fromBrigadier chooses between allCommands, which lists each root
 * command's smart usage, and oneCommand, which lists one command's allowed variants. continuations
 * walks typed literal words down the tree and filters the next usages by the partial word. All
 * three render through format. method finds public methods by name and parameter count, and any
 * reflective failure becomes null. A null result therefore means unreadable, while "commands=0"
 * means nothing was found.
 */
package eu.mc.sync.logic.services.command;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds the command catalogue: a line whose {@link #COUNT_KEY} token counts the
 * {@link #COMMAND_KEY} lines that follow. This class reads a Brigadier dispatcher reflectively,
 * so it compiles without the server's classes.
 */
public final class CommandCatalogue {

    /** The count line's opening token: {@code commands=&lt;n&gt;}, then n command lines follow. */
    public static final String COUNT_KEY = "commands=";

    /** The opening token of each command line. */
    public static final String COMMAND_KEY = "cmd=";

    /** The default bound on the lines {@link #format(Collection)} emits. */
    public static final int MAX_COMMANDS = 400;

    /** The bound on lines when reading every root command. */
    public static final int MAX_READ = 5_000;

    /** The bound on usage lines when reading a single command's variants. */
    public static final int MAX_VARIANTS = 50;

    /** One usage line's maximum length; longer lines are cut. */
    public static final int MAX_LINE = 300;

    /** The bound on completion lines returned by {@link #continuations}. */
    public static final int MAX_CONTINUATIONS = 20;

    private CommandCatalogue() {
    }

    /**
     * The catalogue read from a Brigadier dispatcher, with {@code dispatcher} and {@code source}
     * passed untyped. Without {@code only}, every root command's smart usage; with {@code only},
     * that root command's usage variants the source may run. Null when the dispatcher cannot be
     * read reflectively.
     */
    public static String fromBrigadier(Object dispatcher, Object source, String only) {
        if (dispatcher == null) {
            return null;
        }
        try {
            Object root = invoke(dispatcher, "getRoot", 0);
            if (root == null) {
                return null;
            }
            return only == null || only.trim().isEmpty()
                    ? allCommands(dispatcher, root, source)
                    : oneCommand(dispatcher, root, source, only.trim());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Completions for {@code typed}: walks the literal words down the command tree, then reads the
     * continuations off {@code getSmartUsage}, prefixed with the walked words. The last, partial
     * word filters the candidates. Returns the count/cmd block, or null when the dispatcher cannot
     * be read reflectively.
     */
    public static String continuations(Object dispatcher, Object source, String typed) {
        if (dispatcher == null) {
            return null;
        }
        try {
            Object node = invoke(dispatcher, "getRoot", 0);
            if (node == null) {
                return null;
            }
            List<String> words = words(typed);
            // Example: "/ban Ste" gives the walked word "ban" and the partial "Ste". "ban " gives
            // the partial "" with "ban " walked, so every usage under ban is offered.
            String partial = words.isEmpty() ? "" : words.remove(words.size() - 1);
            StringBuilder walked = new StringBuilder();
            for (String word : words) {
                Object child = literalChild(node, word);
                // The walk stops at the first word that is not a child name. Usages then come from
                // the deepest node reached, and later words are not walked.
                if (child == null) {
                    break;
                }
                node = child;
                walked.append(word).append(' ');
            }
            Method smartUsage = method(dispatcher, "getSmartUsage", 2);
            if (smartUsage == null) {
                return null;
            }
            // Brigadier returns a map from each child node to its usage text, limited to what the
            // source may use.
            Object usages = smartUsage.invoke(dispatcher, node, source);
            if (!(usages instanceof Map)) {
                return null;
            }
            String prefix = walked.toString();
            String lower = partial.toLowerCase(Locale.ROOT);
            List<String> lines = new ArrayList<String>();
            for (Object usage : ((Map<?, ?>) usages).values()) {
                if (usage == null) {
                    continue;
                }
                String text = String.valueOf(usage);
                // Argument, optional and grouped usages are kept; literals must match the partial word.
                if (!lower.isEmpty() && !startsWithLiteral(text, lower)) {
                    continue;
                }
                lines.add(prefix + text);
                // The cap is applied before format as well, so filtering stops once 20 lines are
                // found.
                if (lines.size() >= MAX_CONTINUATIONS) {
                    break;
                }
            }
            return format(lines, MAX_CONTINUATIONS);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean startsWithLiteral(String usage, String lowerPartial) {
        String head = usage.trim();
        // Usages starting with an argument, optional or group marker could accept any typed text,
        // so the partial word cannot rule them out.
        if (head.startsWith("<") || head.startsWith("[") || head.startsWith("(")) {
            return true;
        }
        return head.toLowerCase(Locale.ROOT).startsWith(lowerPartial);
    }

    private static Object literalChild(Object node, String word) throws Exception {
        Method childOf = method(node, "getChild", 1);
        return childOf == null ? null : childOf.invoke(node, word);
    }

    private static List<String> words(String typed) {
        List<String> words = new ArrayList<String>();
        // Leading slashes are stripped, so "//ban" and "ban" walk the same way.
        String text = typed == null ? "" : typed.trim().replaceAll("^/+", "");
        for (String word : text.split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        // A trailing separator means the last word is finished and the next is being typed: an empty
        // partial, so the candidates are everything at the current node.
        if (typed != null && (typed.isEmpty() || typed.endsWith(" "))) {
            // An empty typed string yields only the empty partial, so the root's usages are all
            // offered. A null typed string reaches the empty partial through the words.isEmpty
            // branch instead.
            words.add("");
        }
        return words;
    }

    /** Every root command's smart usage, one line each. */
    private static String allCommands(Object dispatcher, Object root, Object source) throws Exception {
        Method smartUsage = method(dispatcher, "getSmartUsage", 2);
        if (smartUsage == null) {
            return null;
        }
        Object usages = smartUsage.invoke(dispatcher, root, source);
        if (!(usages instanceof Map)) {
            return null;
        }
        List<String> lines = new ArrayList<String>();
        for (Object usage : ((Map<?, ?>) usages).values()) {
            if (usage != null) {
                lines.add(String.valueOf(usage));
            }
        }
        // The larger MAX_READ bound lets a full listing exceed the default of format(Collection).
        return format(lines, MAX_READ);
    }

    /** One root command's variants from {@code getAllUsage(node, source, true)}, each prefixed
     *  with the command name. */
    private static String oneCommand(Object dispatcher, Object root, Object source, String name) throws Exception {
        Method childOf = method(root, "getChild", 1);
        Method allUsage = method(dispatcher, "getAllUsage", 3);
        if (childOf == null || allUsage == null) {
            return null;
        }
        // getChild looks the name up as given, after trimming only.
        Object node = childOf.invoke(root, name);
        if (node == null) {
            // An unknown command still gets an answer: the empty catalogue.
            return format(new ArrayList<String>(), MAX_VARIANTS);
        }
        // The third argument, true, asks Brigadier to leave out variants the source may not use.
        Object variants = allUsage.invoke(dispatcher, node, source, Boolean.TRUE);
        List<String> lines = new ArrayList<String>();
        if (variants instanceof Object[]) {
            for (Object variant : (Object[]) variants) {
                if (variant != null) {
                    String text = String.valueOf(variant).trim();
                    // Example: command ban with variant "<targets> [<reason>]" gives "ban
                    // <targets> [<reason>]", and a blank variant gives just "ban".
                    lines.add(text.isEmpty() ? name : name + " " + text);
                }
            }
        }
        if (lines.isEmpty()) {
            // A command with no readable variants is still listed by its bare name.
            lines.add(name);
        }
        return format(lines, MAX_VARIANTS);
    }

    /**
     * Renders the catalogue block: the count line, then one command line each. Each usage has its
     * line breaks replaced and leading slashes removed, and is cut to {@link #MAX_LINE}; blanks and
     * duplicates are dropped.
     */
    public static String format(Collection<String> usages) {
        return format(usages, MAX_COMMANDS);
    }

    public static String format(Collection<String> usages, int max) {
        // The set keeps first-seen order and collapses lines that become equal after clean, such
        // as "/ban" and "ban".
        Set<String> unique = new LinkedHashSet<String>();
        for (String usage : usages == null ? new ArrayList<String>() : usages) {
            String line = clean(usage);
            if (line != null) {
                unique.add(line);
            }
            // The limit counts unique lines only, so duplicates and blanks do not use up the
            // budget.
            if (unique.size() >= max) {
                break;
            }
        }
        // Example: usages "kick" and "/ban" render as "commands=2", then "cmd=kick" and "cmd=ban"
        // on their own lines.
        StringBuilder answer = new StringBuilder(COUNT_KEY).append(unique.size());
        for (String line : unique) {
            answer.append('\n').append(COMMAND_KEY).append(line);
        }
        return answer.toString();
    }

    private static String clean(String usage) {
        if (usage == null) {
            return null;
        }
        // Line breaks become spaces, so one usage can never spill into a second catalogue line.
        String line = usage.replace('\n', ' ').replace('\r', ' ').trim();
        while (line.startsWith("/")) {
            line = line.substring(1).trim();
        }
        if (line.isEmpty()) {
            return null;
        }
        // Cutting can leave a trailing space, which is trimmed away, so the line may end up
        // shorter than MAX_LINE.
        return line.length() <= MAX_LINE ? line : line.substring(0, MAX_LINE).trim();
    }

    private static Object invoke(Object target, String name, int parameters) throws Exception {
        Method found = method(target, name, parameters);
        return found == null ? null : found.invoke(target);
    }

    private static Method method(Object target, String name, int parameters) {
        // Any public method with the given name and parameter count matches, and the first one
        // found is returned.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(name)
                        && candidate.getParameterTypes().length == parameters) {
                    // Public methods declared on non-public classes can still refuse invoke;
                    // setAccessible lifts that check.
                    candidate.setAccessible(true);
                    return candidate;
                }
            }
        }
        return null;
    }
}
