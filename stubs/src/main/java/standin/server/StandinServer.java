// Stand-in for a Bukkit-family server (what CraftServer is on Spigot): the host MC-Sync is loaded into.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.help.GenericCommandHelpTopic;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A small server in a folder: one world, the vanilla list files, plugins loaded from jars (or from
 * the class path, for tests), one main thread that ticks 20 times a second running scheduler tasks
 * and console lines, and players played from the console (see {@link ConsoleVerbs}). What players
 * are sent is printed on standard output; everything else goes through the log.
 */
public final class StandinServer implements Server {

    /** How long one tick lasts on the main thread. */
    static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** Most players online at once, as server.properties' default says. */
    static final int MAX_PLAYERS = 20;

    private final File folder;
    private final String minecraftVersion;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final SimplePluginManager pluginManager = new SimplePluginManager(this, commandMap);
    private final Scheduler scheduler = new Scheduler(this);
    private final SimpleServicesManager services = new SimpleServicesManager();
    private final StandardMessenger messenger = new StandardMessenger();
    private final ConsoleSender console = new ConsoleSender(this);
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final StandinWorld world;
    private final VanillaFiles files;
    private final VaultPermissions vault = new VaultPermissions(this);
    private final ConsoleVerbs verbs = new ConsoleVerbs(this);
    /** Permissions set from the console, by lower-case player name, as a permissions plugin would keep them. */
    private final Map<String, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> work = new ConcurrentLinkedQueue<>();
    private final List<String> transcript = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final TickTimes ticks = new TickTimes();
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile boolean keepTranscript;

    /**
     * Prepares the server folder (plugins/, the world with playerdata, stats and advancements, and
     * on first start server.properties, whitelist.json, banned-players.json, ops.json and
     * usercache.json), sets this server as {@link Bukkit#getServer()} and adds the built-in Vault
     * and LiteBans stand-ins.
     *
     * @param minecraftVersion the version the server claims to run, e.g. "1.21.4"
     */
    public StandinServer(File folder, String minecraftVersion) throws IOException {
        this.folder = folder.getAbsoluteFile();
        this.minecraftVersion = minecraftVersion;
        new File(this.folder, "plugins").mkdirs();
        this.files = new VanillaFiles(this.folder);
        this.world = new StandinWorld(this, new File(this.folder, files.levelName()));
        for (String sub : new String[] {"playerdata", "stats", "advancements"}) {
            new File(world.getWorldFolder(), sub).mkdirs();
        }
        Bukkit.setServer(this);
        VanillaCommand.registerAll(this, commandMap);
        logger.info("Starting minecraft server version " + minecraftVersion);
        pluginManager.addPlugin(BuiltinPlugin.vault(this, vault));
        pluginManager.addPlugin(BuiltinPlugin.liteBans(this));
    }

    /**
     * Loads a plugin jar as a server does: plugin.yml from the jar, the classes through a class
     * loader whose parent is the server's, the data folder plugins/&lt;name&gt;.
     */
    public JavaPlugin loadPlugin(File jar) throws IOException, InvalidDescriptionException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml: " + jar);
            }
            try (InputStream in = file.getInputStream(entry)) {
                description = new PluginDescriptionFile(in);
            }
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        return loadPlugin(description, loader, jar.getAbsoluteFile());
    }

    /** Loads a plugin whose classes the given loader already sees (tests: the current class path). */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader loader, File file)
            throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
        JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()), file, loader);
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /**
     * Starts the main thread, which enables every loaded plugin and then ticks until {@code stop}.
     *
     * @return a future done once the plugins are enabled
     */
    public CompletableFuture<Void> start() {
        CompletableFuture<Void> started = new CompletableFuture<>();
        running = true;
        long begin = System.nanoTime();
        Thread thread = new Thread(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) {
                pluginManager.enablePlugin(plugin);
            }
            logger.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"",
                    (System.nanoTime() - begin) / 1e9));
            started.complete(null);
            loop();
        }, "Server thread");
        mainThread = thread;
        thread.start();
        return started;
    }

    /** Ticks: runs queued work and due tasks, then sleeps to the next tick, until stopped. */
    private void loop() {
        long next = System.nanoTime();
        long tick = 0;
        try {
            while (running) {
                tick++;
                Runnable job;
                while ((job = work.poll()) != null) {
                    runSafely(job);
                }
                scheduler.mainThreadHeartbeat(tick);
                ticks.tick(System.nanoTime());
                next += TICK_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } else {
                    next = System.nanoTime();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shutdown();
    }

    private void runSafely(Runnable job) {
        try {
            job.run();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Encountered an unexpected exception", t);
        }
    }

    /** Disables the plugins, saves and drops the players, and ends the scheduler. */
    private void shutdown() {
        logger.info("Stopping server");
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
        logger.info("Saving players");
        for (StandinPlayer player : online) {
            player.disconnect("Server closed");
            player.setOnline(false);
        }
        online.clear();
        scheduler.shutdown();
        logger.info("Saving worlds");
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        stopped.countDown();
    }

    /** Ends the main loop after the current tick; the plugins are disabled on the main thread. */
    public void stop() {
        running = false;
    }

    /** Waits until the server has stopped. */
    public boolean awaitStop(long timeout, TimeUnit unit) throws InterruptedException {
        return stopped.await(timeout, unit);
    }

    /**
     * Runs a console line on the main thread: one of the verbs that play players, or else a
     * server command as the console.
     *
     * @return done when the line and anything it set off (a login, a chat message) has finished
     */
    public CompletableFuture<Void> runLine(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        onMain(() -> verbs.run(line).whenComplete((ignored, failure) -> {
            if (failure != null) {
                logger.log(Level.SEVERE, "Console line failed: " + line, failure);
            }
            done.complete(null);
        }));
        return done;
    }

    /** Queues work for the main thread's next tick. */
    void onMain(Runnable job) {
        work.add(job);
    }

    /** Prints a line on standard output and keeps it in the transcript. */
    void print(String line) {
        remember(line);
        System.out.println(line);
    }

    /** Keeps a line that already went out through the log in the transcript, if one is kept. */
    void remember(String line) {
        if (keepTranscript) {
            transcript.add(line);
        }
    }

    /** From now on, keeps every line printed or logged (for tests; a console server keeps none). */
    public void keepTranscript() {
        keepTranscript = true;
    }

    /** @return every line printed or logged since {@link #keepTranscript()}, oldest first */
    public List<String> transcript() {
        synchronized (transcript) {
            return new ArrayList<>(transcript);
        }
    }

    /** Sends a line to every online player and to the console, as Bukkit.broadcastMessage does. */
    void broadcast(String message) {
        for (StandinPlayer player : online) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    StandinWorld world() {
        return world;
    }

    VanillaFiles files() {
        return files;
    }

    ConsoleVerbs verbs() {
        return verbs;
    }

    VaultPermissions vault() {
        return vault;
    }

    File folder() {
        return folder;
    }

    List<StandinPlayer> online() {
        return online;
    }

    /** The command map, public as on CraftServer, where plugins find it by reflection. */
    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    /**
     * A permission as a server answers it: set on the player from the console, else the default
     * the declaring plugin gave it, else operators only.
     */
    boolean permission(String name, boolean op, String node) {
        Map<String, Boolean> set = permissions.get(name.toLowerCase(Locale.ROOT));
        Boolean value = set == null ? null : set.get(node.toLowerCase(Locale.ROOT));
        if (value != null) {
            return value;
        }
        Permission declared = pluginManager.getPermission(node);
        return declared != null ? declared.getDefault().getValue(op) : Permission.DEFAULT_PERMISSION.getValue(op);
    }

    void setPermission(String name, String node, boolean value) {
        permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>())
                .put(node.toLowerCase(Locale.ROOT), value);
    }

    /** The player-facing line of a failed command, as the server words it. */
    static final String INTERNAL_ERROR = ChatColor.RED + "An internal error occurred while attempting to perform this command";

    /**
     * The game's state as CraftServer.getServer() gives it; MC-Sync reads recentTps from it by
     * reflection for its performance reports.
     */
    public TickTimes getServer() {
        return ticks;
    }

    @Override
    public String getName() {
        return "Stand-in";
    }

    @Override
    public String getBukkitVersion() {
        return minecraftVersion + "-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** @return the online player, or a player known from the server's files (name null if unknown) */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new KnownPlayer(this, files.nameOf(id), id);
    }

    @Override
    public List<World> getWorlds() {
        return Collections.singletonList(world);
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    /** One help topic per command the sender may see, sorted by name. */
    @Override
    public HelpMap getHelpMap() {
        return new HelpMap() {
            @Override
            public Collection<HelpTopic> getHelpTopics() {
                Map<String, HelpTopic> topics = new TreeMap<>();
                for (Command command : commandMap.getCommands()) {
                    HelpTopic topic = new GenericCommandHelpTopic(command);
                    topics.put(topic.getName(), topic);
                }
                return topics.values();
            }
        };
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    /**
     * Runs a command line (without its slash) on the main thread; an unknown label gets the
     * server's "Unknown command" answer. As on Spigot, a call from another thread is refused.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public ItemFactory getItemFactory() {
        return new ItemFactory() {
        };
    }

    @Override
    public UnsafeValues getUnsafe() {
        return new UnsafeValues() {
        };
    }

    /** Writes text to a file in the server folder as UTF-8, creating its folder. */
    static void write(File file, String text) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.WARNING, "Could not write " + file, e);
        }
    }
}
