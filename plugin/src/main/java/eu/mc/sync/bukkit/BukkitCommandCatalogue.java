/*
 * Lists the server's commands as usage lines and hands them to CommandCatalogue.format: all of
 * them, those matching one name, or those whose usage starts with a typed prefix. of tries the
 * command map first, reached by reflection through a getCommandMap accessor and then a
 * getKnownCommands accessor or knownCommands field. It falls back to the help table only when that
 * path returns null. continuations splits typed input: without a space it filters the full
 * catalogue by prefix, and with one it asks of for the first word. Both entry points return null
 * for a null server and for a table they cannot read.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.command.CommandCatalogue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;

/**
 * Builds the {@code cmd=} catalogue of the server's commands and their usage lines. Commands come
 * from the server's command map, or from its help table when the map cannot be reached, filtered
 * to what the console sender may run or see.
 */
final class BukkitCommandCatalogue {

    /**
     * Limit handed to {@link CommandCatalogue#format} for the full catalogue.
     */
    private static final int CATALOGUE_BUDGET = 5000;

    /**
     * Most commands listed for a prefix.
     */
    private static final int CONTINUATION_LIMIT = 20;

    private BukkitCommandCatalogue() {
    }

    /**
     * The catalogue of every command, or only of {@code only} when given; {@code null} when it
     * cannot be built.
     */
    static String of(Server server, String only) {
        if (server == null) {
            return null;
        }
        try {
            // A null list means the command map or its known commands could not be reached; an
            // empty list means they were found but nothing matched, and it is formatted as is
            // without trying the help table. An exception from either source skips straight to the
            // null result.
            List<String> usages = fromCommandMap(server, only);
            if (usages == null) {
                usages = fromHelpMap(server, only);
            }
            return usages == null ? null : CommandCatalogue.format(usages, CATALOGUE_BUDGET);
        } catch (Throwable t) {
            // A command table that cannot be read this way yields no catalogue.
            return null;
        }
    }

    /**
     * The continuation catalogue for {@code typed}: while the command name is still being typed,
     * the commands starting with it; after it, that command's own catalogue.
     */
    static String continuations(Server server, String typed) {
        if (server == null) {
            return null;
        }
        // Leading whitespace and slashes are stripped together, so "/ gamemode cr" becomes
        // "gamemode cr", whose space at index 8 sends "gamemode" to of; "ga" has no space and goes
        // to withPrefix.
        String text = (typed == null ? "" : typed).replaceFirst("^[\\s/]+", "");
        int space = text.indexOf(' ');
        if (space < 0) {
            return withPrefix(server, text.trim());
        }
        return of(server, text.substring(0, space));
    }

    /**
     * Every command whose usage starts with {@code prefix}, at most {@link #CONTINUATION_LIMIT} of
     * them; the full catalogue for an empty prefix.
     */
    private static String withPrefix(Server server, String prefix) {
        // Filtering reads back the text format produced for the whole catalogue, taking only its
        // cmd= lines; a null there means no continuations either.
        String answer = of(server, null);
        if (answer == null) {
            return null;
        }
        if (prefix.isEmpty()) {
            return answer;
        }
        // Both sides are lowercased with the root locale, so the prefix "Ga" matches the usage
        // "gamemode" whatever the server's default locale is.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matching = new ArrayList<>();
        for (String line : answer.split("\\R")) {
            if (!line.startsWith("cmd=")) {
                continue;
            }
            String usage = line.substring("cmd=".length());
            if (usage.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matching.add(usage);
            }
            // The check follows the add, so the loop stops right after the twentieth match.
            if (matching.size() >= CONTINUATION_LIMIT) {
                break;
            }
        }
        return CommandCatalogue.format(matching, CONTINUATION_LIMIT);
    }

    /**
     * Null when any reflective step finds nothing, which lets of fall back to the help table.
     * Otherwise it returns one usage per known-commands entry whose value is a Command, whose name
     * matches only, and which the console passes testPermissionSilent for; with no console sender,
     * permissions are not checked.
     */
    private static List<String> fromCommandMap(Server server, String only) throws Exception {
        Method accessor = findMethod(server.getClass(), "getCommandMap");
        if (accessor == null) {
            return null;
        }
        Object commandMap = accessor.invoke(server);
        if (commandMap == null) {
            return null;
        }
        Map<?, ?> known = knownCommands(commandMap);
        if (known == null) {
            return null;
        }
        CommandSender console = server.getConsoleSender();
        List<String> usages = new ArrayList<>();
        for (Map.Entry<?, ?> entry : known.entrySet()) {
            if (!(entry.getValue() instanceof Command)) {
                continue;
            }
            Command command = (Command) entry.getValue();
            if (!matches(command.getName(), only)) {
                continue;
            }
            if (console != null && !command.testPermissionSilent(console)) {
                continue;
            }
            usages.add(usageOf(command));
        }
        return usages;
    }

    /**
     * The command map's known commands: through {@code getKnownCommands()} when that returns a
     * map, otherwise from a {@code knownCommands} field of the map's class or one of its
     * superclasses.
     */
    private static Map<?, ?> knownCommands(Object commandMap) throws Exception {
        Method accessor = findMethod(commandMap.getClass(), "getKnownCommands");
        if (accessor != null) {
            Object known = accessor.invoke(commandMap);
            if (known instanceof Map) {
                return (Map<?, ?>) known;
            }
        }
        // The walk climbs from the runtime class because getDeclaredField only sees fields
        // declared on that exact class; setAccessible lets a non-public field be read.
        for (Class<?> type = commandMap.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("knownCommands");
                field.setAccessible(true);
                Object known = field.get(commandMap);
                if (known instanceof Map) {
                    return (Map<?, ?>) known;
                }
            } catch (NoSuchFieldException ignored) {
                // Not declared on this class of the hierarchy; look for it in the next one.
            }
        }
        return null;
    }

    /**
     * Only topics named with a leading slash count as commands, so "/spawn" is matched and listed
     * as "spawn"; canSee stands in for the permission test.
     */
    private static List<String> fromHelpMap(Server server, String only) {
        HelpMap help = server.getHelpMap();
        if (help == null) {
            return null;
        }
        CommandSender console = server.getConsoleSender();
        Collection<HelpTopic> topics = help.getHelpTopics();
        if (topics == null) {
            return null;
        }
        List<String> usages = new ArrayList<>();
        for (HelpTopic topic : topics) {
            String name = topic.getName();
            if (name == null || !name.startsWith("/")) {
                continue;
            }
            String bare = name.substring(1);
            if (!matches(bare, only)) {
                continue;
            }
            if (console != null && !topic.canSee(console)) {
                continue;
            }
            usages.add(usageFromText(bare, topic, console));
        }
        return usages;
    }

    /**
     * A usage line from the topic's own help text: the first line that names the command with its
     * slash, cut there so only the usage remains. Falls back to the bare name, never a guessed
     * usage.
     */
    private static String usageFromText(String name, HelpTopic topic, CommandSender console) {
        // With a console sender, the full help text for that sender is searched; without one, only
        // the short text. Example: the line "Usage: /spawn [player]" yields "/spawn [player]".
        String full = console == null ? topic.getShortText() : topic.getFullText(console);
        if (full == null) {
            return name;
        }
        for (String line : full.split("\\R")) {
            int slash = line.indexOf('/' + name);
            if (slash >= 0) {
                return line.substring(slash).trim();
            }
        }
        return name;
    }

    /**
     * The command's usage line with {@code <command>} replaced by its name, or the bare name when
     * it has no usage.
     */
    private static String usageOf(Command command) {
        // Example: the usage "/<command> <mode>" on a command named gamemode gives "/gamemode
        // <mode>"; a blank usage gives "gamemode".
        String usage = command.getUsage();
        if (usage == null || usage.trim().isEmpty()) {
            return command.getName();
        }
        return usage.replace("<command>", command.getName());
    }

    /**
     * A null or blank only matches every name. Otherwise a name matches when it equals the trimmed
     * only ignoring case or ends with a colon plus it, so "gamemode" matches "minecraft:gamemode"
     * but not "mygamemode".
     */
    private static boolean matches(String name, String only) {
        if (only == null || only.trim().isEmpty()) {
            return true;
        }
        if (name == null) {
            return false;
        }
        String wanted = only.trim();
        return name.equalsIgnoreCase(wanted)
                || name.toLowerCase(Locale.ROOT).endsWith(":" + wanted.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the first public no-argument method with that name, searching the class and then its
     * superclasses, or null. setAccessible keeps invoke from being refused when the declaring
     * class is not public.
     */
    private static Method findMethod(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method candidate : current.getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterTypes().length == 0) {
                    candidate.setAccessible(true);
                    return candidate;
                }
            }
        }
        return null;
    }
}
