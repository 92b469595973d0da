// Stand-in for players and the console: the console verbs that play players on the stand-in server.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import litebans.api.Events;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Reads one console line on the main thread. The verbs play players as a client and the game
 * would: join, quit, chat, die, advance, cmd (a command typed by a player), hello (a client mod's
 * hello), tab (tab completion), groups (Vault groups), perm (a permission, as a permissions plugin
 * sets it), litebans (a LiteBans ban or unban) and help (this list). Any other line is a server
 * command run by the console.
 */
final class ConsoleVerbs {

    /** The hello a client mod sends on mcsync:hello. */
    static final String HELLO = "{\"v\":1,\"mod\":\"standin-client 1.0\",\"features\":[\"emoji\",\"media\"]}";

    private final StandinServer server;
    private final AtomicInteger threads = new AtomicInteger();
    private final Map<UUID, Map<String, Object>> advancements = new ConcurrentHashMap<>();
    private int entityIds;

    ConsoleVerbs(StandinServer server) {
        this.server = server;
    }

    /** @return done when the line and what it set off (a login, a chat message) has finished */
    CompletableFuture<Void> run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        String[] words = trimmed.split(" +");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String name = words.length > 1 ? words[1] : null;
        // Trailing spaces stay: "tab Steve mcsync " completes the first argument.
        String[] three = line.replaceFirst("^\\s+", "").split(" +", 3);
        String rest = three.length > 2 ? three[2] : "";
        switch (verb) {
            case "join":
                return name == null ? usage("join <name>") : join(name);
            case "litebans":
                return words.length < 3 ? usage("litebans ban|unban <name> [reason]")
                        : liteBans(name.equalsIgnoreCase("ban"), words[2],
                                words.length > 3 ? trimmed.split(" +", 4)[3] : "Banned by LiteBans");
            case "perm":
                if (words.length < 3) {
                    return usage("perm <name> <permission> [true|false]");
                }
                boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
                server.setPermission(name, words[2], value);
                server.getLogger().info("Set " + words[2] + " for " + name + " to " + value);
                return done();
            case "groups":
                if (words.length < 3) {
                    return usage("groups <name> <group1,group2>");
                }
                server.vault().setGroups(name, Arrays.asList(words[2].split(",")));
                server.getLogger().info("Vault groups of " + name + ": " + words[2]);
                return done();
            case "help":
                server.getLogger().info("Verbs: join <name>, quit <name>, chat <name> <text>, die <name> [cause],"
                        + " advance <name> <key> [task|goal|challenge], cmd <name> <command line>, hello <name> [json],"
                        + " tab <name|console> <command line>, groups <name> <g1,g2>, perm <name> <permission> [true|false],"
                        + " litebans ban|unban <name> [reason], stop. Commands: " + String.join(", ", labels()));
                return done();
            case "tab":
                return name == null ? usage("tab <name|console> <command line>") : tab(name, rest);
            default:
                break;
        }
        if (Arrays.asList("quit", "chat", "die", "advance", "cmd", "hello").contains(verb)) {
            StandinPlayer player = name == null ? null : (StandinPlayer) server.getPlayerExact(name);
            if (player == null) {
                server.getLogger().info(name == null ? "Usage: " + verb + " <name> ..." : "No player " + name + " is online");
                return done();
            }
            switch (verb) {
                case "quit":
                    server.getLogger().info(player.getName() + " lost connection: Disconnected");
                    leave(player);
                    return done();
                case "chat":
                    return chat(player, rest);
                case "die":
                    die(player, rest);
                    return done();
                case "advance":
                    return rest.isEmpty() ? usage("advance <name> <key> [task|goal|challenge]") : advance(player, rest);
                case "cmd":
                    command(player, rest.startsWith("/") ? rest.substring(1) : rest);
                    return done();
                default:
                    player.addChannels("mcsync:hello", "mcsync:chat", "mcsync:emojis");
                    server.getMessenger().dispatchIncomingMessage(player, "mcsync:hello",
                            (rest.isEmpty() ? HELLO : rest).getBytes(StandardCharsets.UTF_8));
                    return done();
            }
        }
        try {
            server.dispatchCommand(server.getConsoleSender(), trimmed.startsWith("/") ? trimmed.substring(1) : trimmed);
        } catch (CommandException e) {
            server.getLogger().log(Level.SEVERE, "Unexpected exception while parsing console command \"" + trimmed + '"', e);
        }
        return done();
    }

    /** @return the labels of the server's commands, without prefixed duplicates */
    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (String label : server.getCommandMap().getKnownCommands().keySet()) {
            if (label.indexOf(':') < 0) {
                labels.add(label);
            }
        }
        return labels;
    }

    private CompletableFuture<Void> usage(String usage) {
        server.getLogger().info("Usage: " + usage);
        return done();
    }

    private static CompletableFuture<Void> done() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * A login: the asynchronous pre-login event on an authenticator thread, then on the main
     * thread the login event (refused for banned players, for players off an active whitelist and
     * on a full server), the join event and its message.
     */
    private CompletableFuture<Void> join(String name) {
        // A second login under a name already online is refused here, where a vanilla server kicks
        // the player already online and lets the new login in.
        if (server.getPlayerExact(name) != null) {
            server.getLogger().info(name + " is already online");
            return done();
        }
        UUID id = VanillaFiles.offlineId(name);
        CompletableFuture<Void> finished = new CompletableFuture<>();
        new Thread(() -> {
            server.getLogger().info("UUID of player " + name + " is " + id);
            AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
            try {
                server.getPluginManager().callEvent(pre);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Exception verifying " + name, t);
            }
            // The login goes ahead whatever the pre-login event's result, and even after it threw.
            // CraftBukkit refuses a login that the pre-login event disallowed, and disconnects the
            // player when verifying throws.
            server.onMain(() -> {
                try {
                    login(name, id);
                } finally {
                    finished.complete(null);
                }
            });
        }, "User Authenticator #" + threads.incrementAndGet()).start();
        return finished;
    }

    private void login(String name, UUID id) {
        StandinPlayer player = new StandinPlayer(server, name, id);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        VanillaFiles files = server.files();
        String banned = files.banReason(id);
        if (banned != null) {
            login.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned from this server.\nReason: " + banned);
        } else if (files.whitelistOn() && !files.whitelisted(id) && !files.isOp(id)) {
            login.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, "You are not white-listed on this server!");
        } else if (server.online().size() >= StandinServer.MAX_PLAYERS) {
            login.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full!");
        }
        server.getPluginManager().callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            refuse(player, login.getKickMessage());
            return;
        }
        player.setOnline(true);
        server.online().add(player);
        files.remember(name, id);
        server.getLogger().info(String.format(Locale.ROOT, "%s[/127.0.0.1:%d] logged in with entity id %d at ([%s]%.1f, %.1f, %.1f)",
                name, 50000 + threads.get(), ++entityIds, server.world().getName(), player.getLocation().getX(),
                player.getLocation().getY(), player.getLocation().getZ()));
        PlayerJoinEvent join = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
        server.getPluginManager().callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) {
            server.broadcast(join.getJoinMessage());
        }
        save(player);
    }

    /** A refused login: the player sees the message, the log says so. */
    private void refuse(StandinPlayer player, String message) {
        player.disconnect(message);
        server.getLogger().info("Disconnecting " + player.getName() + " (/127.0.0.1): " + message);
    }

    /** A player leaves: the quit event while still online, then the quit message to the others. */
    void leave(StandinPlayer player) {
        if (!server.online().contains(player)) {
            return;
        }
        PlayerQuitEvent quit = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
        try {
            server.getPluginManager().callEvent(quit);
        } finally {
            player.setOnline(false);
            server.online().remove(player);
            save(player);
        }
        if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) {
            server.broadcast(quit.getQuitMessage());
        }
    }

    /** Chat on an asynchronous chat thread, formatted and sent to the recipients unless cancelled. */
    private CompletableFuture<Void> chat(StandinPlayer player, String message) {
        CompletableFuture<Void> finished = new CompletableFuture<>();
        new Thread(() -> {
            try {
                Set<Player> recipients = new HashSet<>(server.online());
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, recipients);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
                    for (Player recipient : event.getRecipients()) {
                        recipient.sendMessage(line);
                    }
                    server.getConsoleSender().sendMessage(line);
                }
            } finally {
                finished.complete(null);
            }
        }, "Async Chat Thread - #" + threads.incrementAndGet()).start();
        return finished;
    }

    /**
     * A death by the given cause (default: none named). Attacks and shots have a zombie or a
     * skeleton's arrow as the damager. The death message is broadcast when the game rule allows.
     */
    private void die(StandinPlayer player, String causeName) {
        DamageCause cause;
        try {
            cause = causeName.isEmpty() ? DamageCause.CUSTOM : DamageCause.valueOf(causeName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            server.getLogger().info("Unknown cause " + causeName + "; one of " + Arrays.toString(DamageCause.values()));
            return;
        }
        String name = player.getName();
        String message;
        EntityDamageEvent damage;
        if (cause == DamageCause.ENTITY_ATTACK) {
            damage = new EntityDamageByEntityEvent(new Mob(server, EntityType.ZOMBIE, "Zombie", player.getLocation()), player, cause);
            message = name + " was slain by Zombie";
        } else if (cause == DamageCause.PROJECTILE) {
            Mob skeleton = new Mob(server, EntityType.SKELETON, "Skeleton", player.getLocation());
            damage = new EntityDamageByEntityEvent(new Arrow(server, skeleton, player.getLocation()), player, cause);
            message = name + " was shot by Skeleton";
        } else {
            damage = new EntityDamageEvent(player, cause);
            message = deathMessage(name, cause);
        }
        player.setLastDamageCause(damage);
        player.setHealth(0);
        PlayerDeathEvent death = new PlayerDeathEvent(player, message);
        server.getPluginManager().callEvent(death);
        String shown = death.getDeathMessage();
        if (shown != null && !shown.isEmpty() && "true".equals(server.world().getGameRuleValue("showDeathMessages"))) {
            server.broadcast(shown);
        }
        // Respawns at once, where on a server the dead player stays dead until the client asks to
        // respawn.
        player.respawn();
        save(player);
    }

    private static String deathMessage(String name, DamageCause cause) {
        switch (cause) {
            case FALL:
                return name + " fell from a high place";
            case LAVA:
                return name + " tried to swim in lava";
            case DROWNING:
                return name + " drowned";
            // FIRE also reads as burned to death here, where the game says went up in flames for
            // standing in fire and keeps burned to death for FIRE_TICK.
            case FIRE:
            case FIRE_TICK:
                return name + " burned to death";
            case VOID:
                return name + " fell out of the world";
            case STARVATION:
                return name + " starved to death";
            case SUFFOCATION:
                return name + " suffocated in a wall";
            case LIGHTNING:
                return name + " was struck by lightning";
            case BLOCK_EXPLOSION:
            case ENTITY_EXPLOSION:
                return name + " blew up";
            case MAGIC:
                return name + " was killed by magic";
            default:
                return name + " died";
        }
    }

    /**
     * An advancement done: the event, then the announcement when the advancement has a display
     * that announces and the game rule allows. Recipes have no display.
     */
    private CompletableFuture<Void> advance(StandinPlayer player, String args) {
        String[] parts = args.split(" +");
        StandinAdvancement advancement = new StandinAdvancement(NamespacedKey.fromString(parts[0].toLowerCase(Locale.ROOT)),
                parts.length > 1 ? parts[1] : "task");
        server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(player, advancement));
        Map<String, Object> criteria = new LinkedHashMap<>();
        criteria.put("criteria", Collections.singletonMap("done", VanillaFiles.date(new java.util.Date())));
        criteria.put("done", true);
        advancements.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                .put(advancement.getKey().toString(), criteria);
        if (advancement.getDisplay() != null && advancement.getDisplay().shouldAnnounceChat()
                && "true".equals(server.world().getGameRuleValue("announceAdvancements"))) {
            server.broadcast(player.getName() + " " + advancement.announcement());
        }
        save(player);
        return done();
    }

    /** A command a player types: logged, then run as the player; failures are shown as a server shows them. */
    private void command(StandinPlayer player, String line) {
        server.getLogger().info(player.getName() + " issued server command: /" + line);
        try {
            server.dispatchCommand(player, line);
        } catch (CommandException e) {
            player.sendMessage(StandinServer.INTERNAL_ERROR);
            server.getLogger().log(Level.SEVERE, "Command exception: /" + line, e);
        }
    }

    /** Prints the completions a player (or the console) gets for a partly typed line. */
    private CompletableFuture<Void> tab(String name, String line) {
        CommandSender sender = name.equalsIgnoreCase("console") ? server.getConsoleSender() : server.getPlayerExact(name);
        if (sender == null) {
            server.getLogger().info("No player " + name + " is online");
            return done();
        }
        List<String> completions = server.getCommandMap().tabComplete(sender, line.startsWith("/") ? line.substring(1) : line);
        server.print("[tab " + sender.getName() + "] " + (completions == null ? "" : String.join(", ", completions)));
        return done();
    }

    /** A LiteBans ban or unban, told to LiteBans' listeners on a LiteBans thread; a ban kicks the player. */
    private CompletableFuture<Void> liteBans(boolean ban, String name, String reason) {
        UUID id = VanillaFiles.offlineId(name);
        LiteBansEntry entry = new LiteBansEntry(id, reason);
        Player online = server.getPlayer(id);
        if (ban && online != null) {
            online.kickPlayer("You are banned from this server.\nReason: " + reason);
        }
        CompletableFuture<Void> finished = new CompletableFuture<>();
        new Thread(() -> {
            try {
                Events.get().fire(entry, ban);
            } finally {
                finished.complete(null);
            }
        }, "LiteBans Thread").start();
        return finished;
    }

    private void save(StandinPlayer player) {
        server.files().savePlayer(server.world().getWorldFolder(), player,
                advancements.getOrDefault(player.getUniqueId(), Collections.emptyMap()));
    }
}
