// Stand-in for the game's own commands as a Bukkit server exposes them (say, tellraw, whitelist, ban, pardon, op, ...).
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;

/**
 * One game command, run with the game's answers. Players need the permission
 * minecraft.command.&lt;name&gt;, which only operators hold by default.
 */
final class VanillaCommand extends Command {

    private static final Pattern EXCLUDED = Pattern.compile("name=!\"((?:\\\\.|[^\"\\\\])*)\"");

    private final BiConsumer<CommandSender, String[]> body;

    private VanillaCommand(String name, String usage, BiConsumer<CommandSender, String[]> body) {
        super(name, "A Mojang provided command.", usage, new ArrayList<>());
        setPermission("minecraft.command." + name);
        this.body = body;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!testPermission(sender)) {
            return true;
        }
        body.accept(sender, args);
        return true;
    }

    /** Registers the game's commands under the "minecraft" prefix. */
    static void registerAll(StandinServer server, SimpleCommandMap map) {
        VanillaFiles files = server.files();
        add(map, "say", "/say <message>", (sender, args) -> {
            if (args.length == 0) {
                sender.sendMessage("Expected a message");
                return;
            }
            String who = sender instanceof Player ? sender.getName() : "Server";
            server.broadcast("[" + who + "] " + String.join(" ", args));
        });
        add(map, "tellraw", "/tellraw <targets> <message>", (sender, args) -> tellraw(server, sender, args));
        add(map, "whitelist", "/whitelist (add|remove|list|on|off|reload)", (sender, args) -> {
            String action = args.length == 0 ? "" : args[0].toLowerCase();
            if ((action.equals("add") || action.equals("remove")) && args.length > 1) {
                boolean add = action.equals("add");
                boolean changed = files.setWhitelisted(args[1], VanillaFiles.offlineId(args[1]), add);
                sender.sendMessage(!changed ? (add ? "Player is already whitelisted" : "Player is not whitelisted")
                        : (add ? "Added " : "Removed ") + args[1] + (add ? " to" : " from") + " the whitelist");
            } else if (action.equals("list")) {
                List<String> names = files.whitelistNames();
                sender.sendMessage(names.isEmpty() ? "There are no whitelisted players"
                        : "There are " + names.size() + " whitelisted player(s): " + String.join(", ", names));
            } else if (action.equals("on") || action.equals("off")) {
                boolean on = action.equals("on");
                if (files.whitelistOn() == on) {
                    sender.sendMessage("Whitelist is already turned " + action);
                } else {
                    files.setWhitelistOn(on);
                    sender.sendMessage("Whitelist is now turned " + action);
                }
            } else if (action.equals("reload")) {
                // Unlike the game's whitelist reload, this only answers: whitelist.json is not
                // read again, so edits made to the file while the server runs stay unseen.
                sender.sendMessage("Reloaded the whitelist");
            } else {
                sender.sendMessage("Unknown or incomplete command, see below for error");
                sender.sendMessage("whitelist " + String.join(" ", args) + "<--[HERE]");
            }
        });
        add(map, "ban", "/ban <targets> [<reason>]", (sender, args) -> {
            if (args.length == 0) {
                sender.sendMessage("Unknown or incomplete command, see below for error");
                return;
            }
            UUID id = VanillaFiles.offlineId(args[0]);
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                    : "Banned by an operator.";
            String source = sender instanceof Player ? sender.getName() : "Server";
            if (!files.ban(args[0], id, source, reason)) {
                sender.sendMessage("Nothing changed. The player is already banned");
                return;
            }
            sender.sendMessage("Banned " + args[0] + ": " + reason);
            Player online = server.getPlayer(id);
            if (online != null) {
                online.kickPlayer("You are banned from this server.\nReason: " + reason);
            }
        });
        add(map, "pardon", "/pardon <targets>", (sender, args) -> {
            if (args.length == 0) {
                sender.sendMessage("Unknown or incomplete command, see below for error");
            } else if (files.pardon(VanillaFiles.offlineId(args[0]))) {
                sender.sendMessage("Unbanned " + args[0]);
            } else {
                sender.sendMessage("Nothing changed. The player isn't banned");
            }
        });
        add(map, "op", "/op <targets>", (sender, args) -> {
            if (args.length == 0) {
                sender.sendMessage("Unknown or incomplete command, see below for error");
            } else if (files.setOp(args[0], VanillaFiles.offlineId(args[0]), true)) {
                sender.sendMessage("Made " + args[0] + " a server operator");
            } else {
                sender.sendMessage("Nothing changed. The player already is an operator");
            }
        });
        add(map, "deop", "/deop <targets>", (sender, args) -> {
            if (args.length == 0) {
                sender.sendMessage("Unknown or incomplete command, see below for error");
            } else if (files.setOp(args[0], VanillaFiles.offlineId(args[0]), false)) {
                sender.sendMessage("Made " + args[0] + " no longer a server operator");
            } else {
                sender.sendMessage("Nothing changed. The player is not an operator");
            }
        });
        add(map, "kick", "/kick <targets> [<reason>]", (sender, args) -> {
            Player player = args.length == 0 ? null : server.getPlayerExact(args[0]);
            if (player == null) {
                sender.sendMessage("No player was found");
                return;
            }
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                    : "Kicked by an operator";
            player.kickPlayer(reason);
            sender.sendMessage("Kicked " + player.getName() + ": " + reason);
        });
        add(map, "list", "/list", (sender, args) -> {
            List<String> names = new ArrayList<>();
            for (Player player : server.getOnlinePlayers()) {
                names.add(player.getName());
            }
            sender.sendMessage("There are " + names.size() + " of a max of " + StandinServer.MAX_PLAYERS
                    + " players online: " + String.join(", ", names));
        });
        add(map, "gamerule", "/gamerule <rule> [<value>]", (sender, args) -> {
            String value = args.length == 0 ? null : server.world().getGameRuleValue(args[0]);
            if (value == null) {
                sender.sendMessage("Incorrect argument for command");
            } else if (args.length == 1) {
                sender.sendMessage("Gamerule " + args[0] + " is currently set to: " + value);
            } else {
                // Unlike the game, which rejects a value that does not fit the rule's type (true
                // or false for a boolean rule, a number for an integer rule), this stores any text
                // as the rule's value.
                server.world().setGameRule(args[0], args[1]);
                sender.sendMessage("Gamerule " + args[0] + " is now set to: " + args[1]);
            }
        });
        add(map, "stop", "/stop", (sender, args) -> {
            sender.sendMessage("Stopping the server");
            server.stop();
        });
    }

    private static void add(SimpleCommandMap map, String name, String usage, BiConsumer<CommandSender, String[]> body) {
        map.register("minecraft", new VanillaCommand(name, usage, body));
    }

    /**
     * tellraw: the targets are a player name or {@code @a}, optionally with {@code name=!"..."}
     * exclusions; the message is a JSON text component, shown to each target as plain text with its
     * click actions.
     */
    private static void tellraw(StandinServer server, CommandSender sender, String[] args) {
        String line = String.join(" ", args).trim();
        Set<Player> targets = new LinkedHashSet<>();
        String json;
        if (line.startsWith("@a")) {
            int end = 2;
            Set<String> excluded = new LinkedHashSet<>();
            if (line.startsWith("[", 2)) {
                boolean quoted = false;
                for (end = 3; end < line.length() && (quoted || line.charAt(end) != ']'); end++) {
                    if (line.charAt(end) == '\\') {
                        end++;
                    } else if (line.charAt(end) == '"') {
                        quoted = !quoted;
                    }
                }
                Matcher names = EXCLUDED.matcher(line.substring(3, Math.min(end, line.length())));
                while (names.find()) {
                    excluded.add(names.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
                }
                end++;
            }
            for (Player player : server.getOnlinePlayers()) {
                if (!excluded.contains(player.getName())) {
                    targets.add(player);
                }
            }
            json = line.substring(Math.min(end, line.length())).trim();
        } else {
            int space = line.indexOf(' ');
            // A line with no space (a name but no message) gives "No player was found" here, where
            // the game reports a syntax error.
            Player player = space < 0 ? null : server.getPlayerExact(line.substring(0, space));
            if (player == null) {
                sender.sendMessage("No player was found");
                return;
            }
            targets.add(player);
            json = line.substring(space + 1).trim();
        }
        String text;
        try {
            StringBuilder out = new StringBuilder();
            render(JsonParser.parseString(json), out);
            text = out.toString();
        } catch (RuntimeException e) {
            sender.sendMessage("Invalid chat component: " + e.getMessage());
            return;
        }
        for (Player player : targets) {
            player.sendMessage(text);
        }
    }

    /** Appends a text component's text (text, translate with its fallback, extra) and its click actions. */
    private static void render(JsonElement component, StringBuilder out) {
        if (component.isJsonPrimitive()) {
            out.append(component.getAsString());
        } else if (component.isJsonArray()) {
            for (JsonElement part : component.getAsJsonArray()) {
                render(part, out);
            }
        } else if (component.isJsonObject()) {
            JsonObject object = component.getAsJsonObject();
            if (object.has("text")) {
                out.append(object.get("text").getAsString());
            } else if (object.has("translate")) {
                out.append(object.has("fallback") ? object.get("fallback").getAsString() : object.get("translate").getAsString());
            }
            JsonElement click = object.has("clickEvent") ? object.get("clickEvent") : object.get("click_event");
            if (click != null && click.isJsonObject()) {
                JsonObject action = click.getAsJsonObject();
                JsonElement value = action.has("value") ? action.get("value") : action.has("url") ? action.get("url")
                        : action.get("command");
                out.append(" <").append(action.get("action").getAsString()).append(": ")
                        .append(value == null ? "" : value.getAsString()).append('>');
            }
            if (object.has("extra")) {
                render(object.get("extra"), out);
            }
        } else {
            throw new IllegalArgumentException("not a text component");
        }
    }
}
