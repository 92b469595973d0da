/*
 * Recognises and answers the bot's internal "mcsync:" queries, which arrive as command text and
 * are answered with plain strings instead of being run on the server. Matching always goes through
 * normalize, so leading slashes, outer spaces and letter case do not matter, while arguments are
 * cut from the raw text so a player name keeps its case. A caller checks is, then refusal, and
 * calls answer only when refusal returns null. answer dispatches to one formatter per query and,
 * given a DataAccessLog, records reads of player data after the answer is built.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.logic.services.general.DataAccessLog;
import eu.mc.sync.logic.services.inventory.InventoryAnswer;
import eu.mc.sync.logic.services.inventory.InventorySupport;
import eu.mc.sync.logic.services.inventory.ItemIconAnswer;
import eu.mc.sync.logic.services.inventory.ModAssets;
import eu.mc.sync.logic.services.inventory.ModItemModels;
import eu.mc.sync.logic.services.inventory.PlayerInventory;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class InternalQuery {

    public static final String ONLINE_PLAYERS = "mcsync:players";
    public static final String STATISTICS = "mcsync:stats";
    public static final String SERVER_STATUS = "mcsync:status";
    public static final String SERVER_ICON = "mcsync:icon";
    public static final String WHITELIST = "mcsync:whitelist";
    public static final String BANS = "mcsync:bans";
    public static final String INVENTORY = "mcsync:inventory";
    public static final String ITEM_ICONS = "mcsync:itemicons";
    public static final String PLAYER_DATA = "mcsync:playerdata";
    public static final String CONSOLE = "mcsync:console";
    public static final String COMMANDS = "mcsync:commands";
    public static final String COMMAND_LIST = "mcsync:commandlist";
    public static final String COMMAND_NEXT = "mcsync:commandnext";

    private static final int DEFAULT_CONSOLE_SECONDS = 60;
    /**
     * Written even for an empty whitelist, so "players=" alone means no entries while "" means the
     * platform gave no list.
     */
    private static final String PLAYERS_KEY = "players=";

    private InternalQuery() {
    }

    /**
     * Query names that take no argument must match exactly, while the is... helpers also accept
     * the name plus a space and an argument: "mcsync:statsx" is no query, but "mcsync:inventory
     * Steve" is.
     */
    public static boolean is(String command) {
        String normalized = normalize(command);
        return ONLINE_PLAYERS.equals(normalized)
            || STATISTICS.equals(normalized)
            || SERVER_STATUS.equals(normalized)
            || SERVER_ICON.equals(normalized)
            || WHITELIST.equals(normalized)
            || BANS.equals(normalized)
            || COMMANDS.equals(normalized)
            || isCommandList(normalized)
            || isCommandNext(normalized)
            || isInventory(normalized)
            || isItemIcons(normalized)
            || isPlayerData(normalized)
            || isConsole(normalized);
    }

    /**
     * Returns null when the query may be answered, else the reply text. The player data switch is
     * checked first, so inventory, item icon and player file queries are refused while it is off
     * even under an enabled policy. An enabled policy then admits the rest; otherwise only
     * isPublic queries pass, so statistics, whitelist, bans and console need commands on.
     */
    public static String refusal(String command, CommandPolicy policy, PlatformAdapter platform) {
        String normalized = normalize(command);
        if ((isInventory(normalized) || isItemIcons(normalized) || isPlayerData(normalized)) && !platform.isPlayerDataEnabled()) {
            return "Player inventories and files are not shared with Discord (data.players: false).";
        }
        if (policy != null && policy.isEnabled()) {
            return null;
        }
        if (isPublic(normalized)) {
            return null;
        }
        return "Commands from Discord are disabled (commands.mode: off).";
    }

    private static boolean isPublic(String normalized) {
        return ONLINE_PLAYERS.equals(normalized)
            || SERVER_STATUS.equals(normalized)
            || SERVER_ICON.equals(normalized)
            || COMMANDS.equals(normalized)
            || isCommandList(normalized)
            || isCommandNext(normalized);
    }

    public static String answer(String command, PlatformAdapter platform, ConsoleWindow console) {
        return answer(command, platform, console, null);
    }

    public static String answer(String command, PlatformAdapter platform, ConsoleWindow console, CommandPolicy policy) {
        return answer(command, platform, console, policy, null);
    }

    /**
     * Logging comes after the answer because noteAccess reads the player and uuid back out of the
     * answer text.
     */
    public static String answer(String command, PlatformAdapter platform, ConsoleWindow console, CommandPolicy policy, DataAccessLog access) {
        String answer = answerOnly(command, platform, console, policy);
        if (access != null) {
            noteAccess(command, answer, access);
        }
        return answer;
    }

    /**
     * Tests run in a fixed order and the first match wins; anything unrecognised falls through to
     * the players check and gets "". Command list and continuation answers go through allowedOnly,
     * so they are empty without a policy.
     */
    private static String answerOnly(String command, PlatformAdapter platform, ConsoleWindow console, CommandPolicy policy) {
        String normalized = normalize(command);
        if (COMMANDS.equals(normalized)) {
            return commands(policy);
        }
        if (isCommandNext(normalized)) {
            return allowedOnly(continuations(command, platform), policy);
        }
        if (isCommandList(normalized)) {
            return allowedOnly(catalogue(normalized, platform), policy);
        }
        if (isConsole(normalized)) {
            return console(normalized, console);
        }
        if (isInventory(normalized)) {
            return inventory(command, platform);
        }
        if (isItemIcons(normalized)) {
            if (!InventorySupport.extras(platform)) {
                return "";
            }
            File server = platform.serverDirectory();
            // The asset lookup sits inside the Source callback, so ModAssets.of runs only when
            // ItemIconAnswer asks for files, and a null ModAssets yields null files.
            return ItemIconAnswer.format(argumentOf(normalized, ITEM_ICONS), new ItemIconAnswer.Source() {
                @Override
                public ModItemModels.Files files() {
                    ModAssets assets = ModAssets.of(server, ModAssets.WAIT_MILLIS, platform);
                    return assets == null ? null : assets.reading();
                }
            });
        }
        if (isPlayerData(normalized)) {
            return playerData(command, platform);
        }
        if (STATISTICS.equals(normalized)) {
            return platform.playerStatistics();
        }
        if (SERVER_STATUS.equals(normalized)) {
            return platform.serverStatus();
        }
        if (SERVER_ICON.equals(normalized)) {
            return platform.serverIcon();
        }
        if (WHITELIST.equals(normalized)) {
            return whitelist(platform);
        }
        if (BANS.equals(normalized)) {
            return bans(platform.bannedPlayers());
        }
        if (!ONLINE_PLAYERS.equals(normalized)) {
            return "";
        }

        // No visible players gives "", otherwise names joined by bare commas, e.g. "Alex,Steve".
        List<String> players = platform.visiblePlayers();
        if (players.isEmpty()) {
            return "";
        }
        return String.join(",", players);
    }

    private static void noteAccess(String command, String answer, DataAccessLog access) {
        // Empty, null and "error=" answers disclosed nothing, so nothing is logged.
        if (answer == null || answer.isEmpty() || answer.startsWith("error=")) {
            return;
        }
        String normalized = normalize(command);
        if (isInventory(normalized)) {
            // An inventory read is logged only when the answer's online= line reads "yes".
            if (!"yes".equals(valueOf(answer, "online="))) {
                return;
            }
            access.playerData("inventory and ender chest", valueOf(answer, "player="), valueOf(answer, "uuid="));
        } else if (isPlayerData(normalized)) {
            // The second argument word is the part list, expanded by PlayerDataFiles.parts, so an
            // empty list logs "player files (data, stats, advancements)".
            String[] words = argumentOf(command, PLAYER_DATA).split("\\s+", 2);
            java.lang.StringBuilder parts = new java.lang.StringBuilder();
            for (PlayerDataFiles.Part part : PlayerDataFiles.parts(words.length > 1 ? words[1] : "")) {
                parts.append(parts.length() == 0 ? "" : ", ").append(part.key());
            }
            access.playerData("player files (" + parts + ")", valueOf(answer, "player="), valueOf(answer, "uuid="));
        } else if (STATISTICS.equals(normalized)) {
            access.allPlayers("statistics");
        }
    }

    /**
     * Returns the rest of the line after key when key starts the answer or any line of it, else
     * null. For "player=Steve\nuuid=u1" and "uuid=", at is the newline's index, start skips the
     * newline and key, and the result is "u1".
     */
    private static String valueOf(String answer, String key) {
        int at = answer.startsWith(key) ? 0 : answer.indexOf("\n" + key);
        if (at < 0) {
            return null;
        }
        int start = at == 0 ? key.length() : at + 1 + key.length();
        int end = answer.indexOf('\n', start);
        return answer.substring(start, end < 0 ? answer.length() : end);
    }

    private static boolean isConsole(String normalized) {
        return normalized.equals(CONSOLE) || normalized.startsWith(CONSOLE + " ");
    }

    private static boolean isCommandList(String normalized) {
        return normalized.equals(COMMAND_LIST) || normalized.startsWith(COMMAND_LIST + " ");
    }

    private static boolean isInventory(String normalized) {
        return normalized.equals(INVENTORY) || normalized.startsWith(INVENTORY + " ");
    }

    private static boolean isItemIcons(String normalized) {
        return normalized.equals(ITEM_ICONS) || normalized.startsWith(ITEM_ICONS + " ");
    }

    private static boolean isPlayerData(String normalized) {
        return normalized.equals(PLAYER_DATA) || normalized.startsWith(PLAYER_DATA + " ");
    }

    /**
     * Offline names come from the server's usercache.json via StatsFiles.names; the callback maps
     * an online name to the uuid in the platform's player context.
     */
    private static String playerData(String command, final PlatformAdapter platform) {
        String argument = argumentOf(command, PLAYER_DATA);
        File server = platform.serverDirectory();
        return PlayerDataFiles.answer(argument, platform.worldDirectory(),
            StatsFiles.names(new File(server, "usercache.json")), platform.onlinePlayers(),
            new Function<String, String>() {
                @Override
                public String apply(String name) {
                    return platform.playerContext(name).get("uuid");
                }
            });
    }

    /**
     * Strips leading slashes like normalize but keeps case, then cuts the query name off by
     * length: "/mcsync:inventory Steve" gives "Steve", the bare name gives "".
     */
    private static String argumentOf(String command, String question) {
        String raw = command.trim();
        while (raw.startsWith("/")) {
            raw = raw.substring(1).trim();
        }
        if (raw.length() <= question.length()) {
            return "";
        }
        return raw.substring(question.length()).trim();
    }

    /**
     * No name passes null to the formatter; a name the platform cannot resolve answers "".
     */
    private static String inventory(String command, PlatformAdapter platform) {
        String name = argumentOf(command, INVENTORY);
        if (name.isEmpty()) {
            return InventoryAnswer.format(null);
        }
        if (InventorySupport.extras(platform)) {
            ModAssets.prepare(platform.serverDirectory(), platform);
        }
        PlayerInventory inventory = platform.inventory(name);
        return inventory == null ? "" : InventoryAnswer.format(inventory);
    }

    static boolean isContinuations(String command) {
        return isCommandNext(normalize(command));
    }

    private static boolean isCommandNext(String normalized) {
        return normalized.equals(COMMAND_NEXT) || normalized.startsWith(COMMAND_NEXT + " ");
    }

    /**
     * Only leading whitespace is removed, and everything after the one separating space is passed
     * on untrimmed, so trailing spaces the player typed reach commandContinuations.
     */
    private static String continuations(String command, PlatformAdapter platform) {
        String raw = command == null ? "" : command.replaceFirst("^\\s+", "");
        while (raw.startsWith("/")) {
            raw = raw.substring(1).replaceFirst("^\\s+", "");
        }
        String typed = raw.length() <= COMMAND_NEXT.length() ? "" : raw.substring(COMMAND_NEXT.length() + 1);
        String answer = platform.commandContinuations(typed);
        return answer == null ? "" : answer;
    }


    /**
     * Everything after the first space is one filter with a leading slash dropped, so
     * "mcsync:commandlist /tp" asks for "tp"; no filter asks for the whole catalogue with null.
     */
    private static String catalogue(String normalized, PlatformAdapter platform) {
        int space = normalized.indexOf(' ');
        String only = space < 0 ? null : normalized.substring(space + 1).trim();
        if (only != null && only.startsWith("/")) {
            only = only.substring(1).trim();
        }
        String answer = platform.commandCatalogue(only == null || only.isEmpty() ? null : only);
        return answer == null ? "" : answer;
    }

    private static String console(String normalized, ConsoleWindow console) {
        if (console == null || !console.isAvailable()) {
            return "live=off";
        }
        console.open(seconds(normalized));
        return "live=on";
    }

    /**
     * "mcsync:console 30" gives 30 and "mcsync:console soon" gives the default 60; any integer
     * that parses is passed on unchanged.
     */
    private static int seconds(String normalized) {
        int space = normalized.indexOf(' ');
        if (space < 0) {
            return DEFAULT_CONSOLE_SECONDS;
        }
        try {
            return Integer.parseInt(normalized.substring(space + 1).trim());
        } catch (NumberFormatException e) {
            return DEFAULT_CONSOLE_SECONDS;
        }
    }

    /**
     * Keeps only "cmd=" lines whose usage the policy could allow and re-formats them with
     * CommandCatalogue; a null policy or empty input yields "".
     */
    static String allowedOnly(String answer, CommandPolicy policy) {
        if (answer == null || answer.isEmpty()) {
            return "";
        }
        if (policy == null) {
            return "";
        }
        List<String> kept = new ArrayList<>();
        for (String line : answer.split("\\R")) {
            if (line.startsWith("cmd=")) {
                String usage = line.substring("cmd=".length());
                if (policy.couldAllow(usage)) {
                    kept.add(usage);
                }
            }
        }
        return CommandCatalogue.format(kept, CommandCatalogue.MAX_COMMANDS);
    }

    /**
     * Mode first, then one "allow=" line per allowed pattern; a null policy gives "".
     */
    static String commands(CommandPolicy policy) {
        if (policy == null) {
            return "";
        }
        StringBuilder answer = new StringBuilder()
            .append("mode=").append(policy.getMode());
        for (CommandPattern pattern : policy.allowedPatterns()) {
            answer.append('\n').append("allow=").append(pattern);
        }
        return answer.toString();
    }

    private static String whitelist(PlatformAdapter platform) {
        List<String> players = platform.whitelistedPlayers();
        if (players == null) {
            return "";
        }
        StringBuilder joined = new StringBuilder(PLAYERS_KEY);
        boolean first = true;
        for (String player : players) {
            if (player != null && !player.trim().isEmpty()) {
                if (!first) {
                    joined.append(',');
                }
                joined.append(player.trim());
                first = false;
            }
        }
        return joined.toString();
    }

    /**
     * "bans=" carries the number of entries written, followed by one line of five
     * semicolon-separated fields each. Null and nameless entries are skipped and not counted. The
     * first four fields lose their semicolons so a reader can split on them; the reason, being
     * last, keeps them.
     */
    static String bans(List<BanEntry> bans) {
        if (bans == null) {
            return "";
        }
        int count = 0;
        StringBuilder lines = new StringBuilder();
        for (BanEntry ban : bans) {
            String name = ban == null ? "" : field(ban.getName(), true);
            if (name.isEmpty()) {
                continue;
            }
            lines.append('\n').append(name)
                .append(';').append(field(ban.getSource(), true))
                .append(';').append(field(ban.getCreated(), true))
                .append(';').append(field(ban.getExpires(), true))
                .append(';').append(field(ban.getReason(), false));
            count++;
        }
        return "bans=" + count + lines;
    }

    /**
     * Line breaks become spaces so one field cannot break the one-line-per-entry layout.
     */
    private static String field(String value, boolean stripSemicolons) {
        if (value == null) {
            return "";
        }
        String cleaned = value.replace('\r', ' ').replace('\n', ' ');
        if (stripSemicolons) {
            cleaned = cleaned.replace(";", "");
        }
        return cleaned.trim();
    }

    /**
     * Null becomes "", so every matcher works on any input; "/ /MCSYNC:Stats " becomes
     * "mcsync:stats".
     */
    private static String normalize(String command) {
        if (command == null) {
            return "";
        }
        String trimmed = command.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }
}
