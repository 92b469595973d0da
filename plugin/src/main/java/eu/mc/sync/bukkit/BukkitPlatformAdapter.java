/*
 * Joins the Bukkit server to the shared core as its PlatformAdapter. Each capability is glue over
 * a Bukkit-side helper: settings come from the plugin's config.yml, chat goes through BukkitCompat
 * and BukkitRichChat and leaves out muted players, console commands run on the server thread
 * through CapturingConsole, and player reads run on the player's own thread through ServerThread.
 * The whitelist and ban list are read by the PlatformAdapter defaults from the vanilla files in
 * the server folder, which is the folder holding the plugins folder. Mutes, rich chat and the ban
 * and rank sources arrive after construction through the setters, so each may still be null.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.config.ApiToken;
import eu.mc.sync.config.McSyncPaths;
import eu.mc.sync.config.TimelapseSettings;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.inventory.InventoryAnswer;
import eu.mc.sync.logic.services.inventory.InventorySupport;
import eu.mc.sync.logic.services.inventory.PlayerInventory;
import eu.mc.sync.logic.services.message.ClientMods;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.Surroundings;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.platform.PlayerContext;
import eu.mc.sync.update.UpdateMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The core's view of a Bukkit, Spigot, Paper or Folia server.
 */
final class BukkitPlatformAdapter implements PlatformAdapter {

    /** How long a command's late output is waited for once it has gone quiet. */
    private static final long QUIET_MILLIS = 250;
    /** The longest wait for late output, unless the last line announces more. */
    private static final long MAX_MILLIS = 1000;
    /** The longest wait while the last line ends in an ellipsis, announcing more. */
    private static final long PATIENT_MILLIS = 5000;

    /**
     * The config values already warned about, as key=value. Static so that a reload, which keeps
     * the adapter, can clear them through {@link #forgetConfigWarnings()}.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private final JavaPlugin plugin;
    private final Server server;

    /** Runs work on the main thread (the global region on Folia); inline when already there. */
    private final MainThread.Scheduler serverThread;

    private volatile DiscordChatMutes mutes;
    private volatile BukkitRichChat richChat;
    private volatile BanPlugins banPlugins;
    private volatile VaultRanks vaultRanks;

    BukkitPlatformAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        this.serverThread = new MainThread.Scheduler() {
            @Override
            public void run(Runnable work) {
                ServerThread.run(plugin, work);
            }

            @Override
            public boolean isMainThread() {
                return server.isPrimaryThread();
            }
        };
    }

    /** The core's mute flags; broadcasts leave out the players who muted Discord chat. */
    void setMutes(DiscordChatMutes mutes) {
        this.mutes = mutes;
    }

    /** The rich chat channels, or null where the server is too old for them. */
    void setRichChat(BukkitRichChat richChat) {
        this.richChat = richChat;
    }

    /** The ban plugins and Vault ranks attached on 1.21 and later; either may be null. */
    void setBanAndRankSources(BanPlugins banPlugins, VaultRanks vaultRanks) {
        this.banPlugins = banPlugins;
        this.vaultRanks = vaultRanks;
    }

    /**
     * The mode written under {@code key}, trimmed, or {@code fallback} when it is blank or absent.
     * YAML reads a bare {@code off} as the boolean false, which is taken as the word off.
     */
    static String mode(FileConfiguration config, String key, String fallback) {
        Object value = config.get(key);
        if (Boolean.FALSE.equals(value)) {
            return "off";
        }
        String text = value == null || value instanceof ConfigurationSection ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? fallback : text;
    }

    /** Lets every config warning be shown once more, after /mcsync reload. */
    static void forgetConfigWarnings() {
        WARNED.clear();
    }

    /** Whether a vanish plugin marks the player as vanished, through the usual "vanished" metadata. */
    static boolean isVanished(Player player) {
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    // log

    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logWarning(String message) {
        plugin.getLogger().warning(message);
    }

    @Override
    public void logSevere(String message) {
        plugin.getLogger().severe(message);
    }

    @Override
    public boolean getDevMode() {
        // Only the word true turns developer mode on, as in FileConfig.
        return Boolean.parseBoolean(setting("dev.mode", "false"));
    }

    // config.yml

    @Override
    public String getApiToken() {
        // The file's token when one is configured, else the MC_SYNC_TOKEN environment variable.
        return ApiToken.configuredOrEnvironment(setting("api.token", ""));
    }

    @Override
    public String getUpdateMode() {
        String mode = mode(plugin.getConfig(), "update.mode", "notify");
        warnUnknown("update.mode", mode, UpdateMode.parse(mode).configValue());
        return mode;
    }

    @Override
    public String getCommandMode() {
        String mode = mode(plugin.getConfig(), "commands.mode", "whitelist");
        warnUnknown("commands.mode", mode, new CommandPolicy(mode, null).getMode());
        return mode;
    }

    @Override
    public String getAllowedCommands() {
        return setting("commands.allow", "");
    }

    @Override
    public String getDeniedCommands() {
        return setting("commands.deny", "");
    }

    @Override
    public boolean isDenyDefaultsEnabled() {
        return enabled("commands.denyDefaults");
    }

    @Override
    public boolean isLiveConsoleEnabled() {
        return enabled("console.live");
    }

    @Override
    public boolean isPlayerDataEnabled() {
        return enabled("data.players");
    }

    @Override
    public boolean isErrorReportEnabled() {
        return enabled("error.report");
    }

    @Override
    public boolean isPerformanceReportEnabled() {
        return enabled("performance.report");
    }

    @Override
    public QueueSettings getQueueSettings() {
        FileConfiguration config = plugin.getConfig();
        // Raw text, null where absent; QueueSettings.parse applies the ranges and defaults.
        return QueueSettings.parse(config.getString("queue.maxAgeMinutes"), config.getString("queue.maxEvents"),
                config.getString("queue.maxSizeMb"));
    }

    @Override
    public TokenSave saveApiToken(String token) {
        TokenSave save = BukkitConfigUpdate.saveToken(plugin, token);
        // Reloaded at once, so getApiToken answers the new token.
        if (save.isSaved()) {
            plugin.reloadConfig();
        }
        return save;
    }

    @Override
    public TimelapseSettings.Source timelapseSettings() {
        return new TimelapseSettings.Source(new File(plugin.getDataFolder(), "config.yml"),
                BukkitConfigUpdate::timelapseKeys);
    }

    /** The trimmed text of a setting; the shipped default, then {@code fallback}, where it is absent. */
    private String setting(String key, String fallback) {
        String value = plugin.getConfig().getString(key);
        return value == null ? fallback : value.trim();
    }

    /** On unless the setting is the word false (which YAML's off and no also read as), as in FileConfig. */
    private boolean enabled(String key) {
        return !"false".equalsIgnoreCase(setting(key, "true"));
    }

    /** Warns once per written value that the core will read as another mode. */
    private void warnUnknown(String key, String written, String applied) {
        if (!written.equalsIgnoreCase(applied) && WARNED.add(key + '=' + written)) {
            logWarning(key + " '" + written + "' in config.yml is not a known mode, so " + applied + " applies.");
        }
    }

    // chat

    @Override
    public void broadcast(String line) {
        broadcast(line, Collections.<String>emptySet());
    }

    @Override
    public void broadcast(String line, Set<String> skip) {
        BukkitCompat.broadcast(server, line, wants(skip));
    }

    /** Lines go to each player by sendMessage, which never reaches the console. */
    @Override
    public boolean broadcastReachesConsole() {
        return false;
    }

    @Override
    public boolean broadcastComponent(String encoded, Set<String> skip) {
        return BukkitCompat.sendComponent(server, encoded, wants(skip));
    }

    @Override
    public boolean broadcastReplyLine(String line, DiscordReplies.Target target, boolean translatable,
                                      Set<String> skip) {
        return BukkitCompat.broadcastReply(server, line, DiscordReplies.suggestion(target.getRef()),
                target.describe(), translatable, wants(skip));
    }

    @Override
    public ClientMods clientMods() {
        BukkitRichChat channels = richChat;
        return channels == null ? null : channels.clients();
    }

    @Override
    public boolean sendRichChat(UUID playerUuid, byte[] json) {
        BukkitRichChat channels = richChat;
        return channels != null && channels.send(playerUuid, json);
    }

    @Override
    public boolean sendEmojis(UUID playerUuid, byte[] json) {
        BukkitRichChat channels = richChat;
        return channels != null && channels.sendEmojis(playerUuid, json);
    }

    /** Mutes are kept in the plugin's data folder across restarts. */
    @Override
    public DiscordChatMutes.Store muteStore() {
        return DiscordChatMutes.file(new File(plugin.getDataFolder(), McSyncPaths.MUTE_FILE).toPath());
    }

    /** Players outside {@code skip} who have not muted Discord chat. */
    private Predicate<String> wants(Set<String> skip) {
        DiscordChatMutes muted = mutes;
        return name -> (skip == null || !skip.contains(name)) && (muted == null || !muted.isMuted(name));
    }

    // commands

    @Override
    public boolean hasMcsyncCommand() {
        return plugin.getCommand("mcsync") != null;
    }

    @Override
    public boolean hasDiscordCommand() {
        return plugin.getCommand("discord") != null;
    }

    @Override
    public String commandCatalogue(String only) {
        return MainThread.read(serverThread, () -> BukkitCommandCatalogue.of(server, only),
                MainThread.DEFAULT_TIMEOUT_SECONDS);
    }

    @Override
    public String commandContinuations(String typed) {
        return MainThread.read(serverThread, () -> BukkitCommandCatalogue.continuations(server, typed),
                MainThread.DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Runs the command as the console on the server thread and returns what it printed. The
     * output printed after the dispatch returns is waited for off the server thread only.
     */
    @Override
    public CommandOutcome executeConsoleCommand(String line) {
        // dispatchCommand takes the line without its slash, as typed in the server console.
        String typed = line.trim();
        String command = typed.startsWith("/") ? typed.substring(1) : typed;
        CapturingConsole console = new CapturingConsole(server.getConsoleSender(), true);
        CommandOutcome ran = MainThread.call(serverThread, () -> dispatch(console, command),
                MainThread.DEFAULT_TIMEOUT_SECONDS);
        // A dispatch gives no text of its own; text here is why the command did not run.
        if (!ran.isSuccess() && !ran.getOutput().isEmpty()) {
            return ran;
        }
        if (console.capturing() && !serverThread.isMainThread()) {
            try {
                console.settle(QUIET_MILLIS, MAX_MILLIS, PATIENT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return CommandOutcome.of(ran.isSuccess(), console.output());
    }

    /**
     * Dispatches on the server thread. Vanilla commands get Paper's feedback sender where there is
     * one, every other command the capturing console proxy. When the server refuses the proxy,
     * the real console runs the command instead unless commands.consoleFallback is false, as it
     * does when no proxy could be made; its output is then read from the server log.
     */
    private CommandOutcome dispatch(CapturingConsole console, String command) {
        CommandSender paper = VanillaCommands.isVanilla(server, command)
                ? VanillaCommands.paperSender(server, console.feedback()) : null;
        if (paper != null) {
            console.fedByPaper();
            return CommandOutcome.of(server.dispatchCommand(paper, command));
        }
        CommandSender sender = console.sender();
        if (console.capturing()) {
            try {
                return CommandOutcome.of(server.dispatchCommand(sender, command));
            } catch (RuntimeException e) {
                if (!console.blewCover(e)) {
                    throw e;
                }
            }
            if (!enabled("commands.consoleFallback")) {
                return CommandOutcome.failed("The server does not let MC-Sync read this command's output, and"
                        + " commands.consoleFallback is false in config.yml, so it was not run.");
            }
        }
        // The log tap is only held here: the proxy's messages also reach the log, and would be kept twice.
        try (CommandOutputTap tap = CommandOutputTap.attach(console)) {
            return CommandOutcome.of(server.dispatchCommand(server.getConsoleSender(), command));
        }
    }

    // players

    @Override
    public List<String> onlinePlayers() {
        List<String> names = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    @Override
    public boolean isVanished(String onlineName) {
        Player player = server.getPlayerExact(onlineName);
        return player != null && isVanished(player);
    }

    @Override
    public Map<String, String> playerContext(String onlineName) {
        Player player = server.getPlayerExact(onlineName);
        if (player == null) {
            return Collections.emptyMap();
        }
        Location at = player.getLocation();
        World world = at.getWorld();
        return PlayerContext.builder()
                .uuid(player.getUniqueId())
                .displayName(player.getDisplayName())
                .world(world == null ? null : world.getName())
                .dimension(world == null ? null : BukkitFigures.source(player, at).dimension())
                .position(at.getBlockX(), at.getBlockY(), at.getBlockZ())
                .gamemode(player.getGameMode().name().toLowerCase(Locale.ROOT))
                .health(Math.round(player.getHealth()))
                .level(player.getLevel())
                .build();
    }

    @Override
    public List<String> playerContextKeys() {
        return PlayerContext.KEYS_BUKKIT;
    }

    @Override
    public Surroundings surroundings(String player) {
        Player online = server.getPlayerExact(player);
        return online == null ? null : onPlayerThread(online, () -> BukkitSurroundings.of(online));
    }

    @Override
    public SceneCapture sceneCapture(String onlineName) {
        Player online = server.getPlayerExact(onlineName);
        return online == null ? null : onPlayerThread(online, () -> BukkitSurroundings.capture(online));
    }

    @Override
    public boolean runNextTick(Runnable task) {
        try {
            ServerThread.run(plugin, task);
            return true;
        } catch (RuntimeException refused) {
            // A disabled plugin may not schedule; the caller then does not wait for the tick.
            return false;
        }
    }

    @Override
    public boolean readsInventories() {
        return BukkitInventory.available();
    }

    /** An online player's inventory, read on the player's thread; an offline one from the user cache. */
    @Override
    public PlayerInventory inventory(String onlineName) {
        Player online = server.getPlayerExact(onlineName);
        if (online == null) {
            return InventoryAnswer.notOnline(serverDirectory(), onlineName);
        }
        boolean extras = InventorySupport.extras(this);
        return onPlayerThread(online, () -> BukkitInventory.of(online, extras, extras));
    }

    @Override
    public List<String> banSources() {
        List<String> sources = new ArrayList<>(Collections.singletonList("vanilla"));
        BanPlugins plugins = banPlugins;
        if (plugins != null) {
            sources.addAll(plugins.sources());
        }
        return sources;
    }

    @Override
    public String fallbackRankSource() {
        VaultRanks ranks = vaultRanks;
        return ranks != null && ranks.hasProvider() ? VaultRanks.SOURCE : null;
    }

    /**
     * Reads on the thread that owns the player (the main thread, or the player's region on
     * Folia); null when the read fails, times out, or the player has left.
     */
    private <T> T onPlayerThread(Player player, Callable<T> read) {
        MainThread.Scheduler owner = new MainThread.Scheduler() {
            @Override
            public void run(Runnable work) {
                ServerThread.runFor(plugin, player, work, () -> MainThread.reject(work, "The player has left."));
            }

            @Override
            public boolean isMainThread() {
                return server.isPrimaryThread() && ServerThread.ownsRegionOf(server, player);
            }
        };
        return MainThread.read(owner, read, MainThread.DEFAULT_TIMEOUT_SECONDS);
    }

    // server

    /**
     * The log4j console appender forwards warnings where the server logs through log4j core;
     * otherwise the plugin's JUL ConsoleForwarder does.
     */
    @Override
    public boolean forwardsConsoleWarnings() {
        try {
            Object root = Class.forName("org.apache.logging.log4j.LogManager").getMethod("getRootLogger").invoke(null);
            return !Class.forName("org.apache.logging.log4j.core.Logger").isInstance(root);
        } catch (Exception | LinkageError noLog4j) {
            return true;
        }
    }

    /** The folder that holds the plugins folder, where the vanilla files lie. */
    @Override
    public File serverDirectory() {
        File plugins = plugin.getDataFolder().getAbsoluteFile().getParentFile();
        File server = plugins == null ? null : plugins.getParentFile();
        return server == null ? new File(".") : server;
    }

    /** The main world's folder, the first world the server loaded. */
    @Override
    public File worldDirectory() {
        List<World> worlds = server.getWorlds();
        return worlds.isEmpty() ? PlatformAdapter.super.worldDirectory() : worlds.get(0).getWorldFolder();
    }

    @Override
    public File worldContainer() {
        return server.getWorldContainer();
    }

    @Override
    public File dataDirectory() {
        return plugin.getDataFolder();
    }

    /** LinkGateListener is always registered. */
    @Override
    public boolean hasLinkGate() {
        return true;
    }

    @Override
    public PerformanceSample performance() {
        PerformanceSample sample = BukkitPerformance.of(server, minecraftVersion());
        if (BukkitPerformance.countsWorlds()) {
            int[] counts = MainThread.read(serverThread, () -> BukkitPerformance.worlds(server),
                    MainThread.DEFAULT_TIMEOUT_SECONDS);
            if (counts != null) {
                sample.chunks(counts[0]).entities(counts[1]);
            }
        }
        return sample;
    }

    /**
     * The Minecraft half of the server version, as BukkitEntrypoint reads it: "1.21.1" out of
     * "1.21.1-R0.1-SNAPSHOT", with any ".build." suffix cut off too.
     */
    @Override
    public String minecraftVersion() {
        String bukkitVersion = server.getBukkitVersion();
        if (bukkitVersion == null) {
            return null;
        }
        int dash = bukkitVersion.indexOf('-');
        String version = dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
        int build = version.indexOf(".build.");
        return build < 0 ? version : version.substring(0, build);
    }
}
