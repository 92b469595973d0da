/*
 * Starts and stops the plugin on a Bukkit-family server. On enable it prepares config.yml, warns
 * on a build for another Minecraft version, and stops early when a Paper build runs on a non-Paper
 * server. It then wires a BukkitPlatformAdapter to the shared McSyncCommon core and registers
 * listeners, rich chat, commands and, on 1.21 or later, ban and rank sources. Any LinkageError
 * during that wiring disables the plugin. onDisable releases whatever enable managed to attach, so
 * each field may still be null there.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.config.FileConfig;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.VersionCheck;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin lifecycle.
 */
public class BukkitEntrypoint extends JavaPlugin {

  private McSyncCommon common;
  private ConsoleForwarder consoleForwarder;
  private BukkitRichChat richChat;
  private BanPlugins banPlugins;
  private VaultRanks vaultRanks;

  @Override
  public void onEnable() {
    // saveDefaultConfig writes config.yml only when it is absent; the file is then restricted to
    // its owner, and the config is reloaded only when BukkitConfigUpdate.run returns true, so the
    // in-memory copy matches a rewritten file.
    saveDefaultConfig();
    FileConfig.ownerOnly(new File(getDataFolder(), "config.yml").toPath());
    if (BukkitConfigUpdate.run(this)) {
      reloadConfig();
    }

    warnIfBuiltForAnotherVersion();

    // This check runs before anything is built or registered, so returning after disablePlugin
    // leaves no listeners or core behind.
    String wrongLoader = wrongLoader(BuildInfo.get().getLoader(),
        getClass().getClassLoader());
    if (wrongLoader != null) {
      getLogger().severe(wrongLoader);
      getServer().getPluginManager().disablePlugin(this);
      return;
    }

    BukkitPlatformAdapter adapter = new BukkitPlatformAdapter(this);
    // Order matters here: the adapter needs the core's mutes, and it gets them before init runs.
    common = new McSyncCommon(adapter);
    adapter.setMutes(common.mutes());
    common.init();

    // A server that lacks a class or method these registrations need fails with a LinkageError,
    // which is caught below so the plugin is disabled rather than left half-registered.
    try {
      getServer().getPluginManager().registerEvents(
          new CoreListener(common), this);
      getServer().getPluginManager().registerEvents(
          BukkitCompat.createListener(common), this);
      getServer().getPluginManager().registerEvents(
          new LinkGateListener(this, common), this);

      // The parsed server version decides how rich chat is set up; the handle is kept so onDisable
      // can disable it.
      richChat = BukkitRichChat.enable(this, serverMinecraftVersion());
      adapter.setRichChat(richChat);

      registerCommand();

      attachBanAndRankSources(adapter);
    } catch (LinkageError e) {
      getLogger().severe("MC-Sync could not start on this server (" + e
          + "). Please install the build for this server type and Minecraft version.");
      getServer().getPluginManager().disablePlugin(this);
      return;
    }

    // The console forwarder is only attached when the adapter asks for it, and it is attached
    // after the catch, so a failed start never leaves one running.
    if (adapter.forwardsConsoleWarnings()) {
      consoleForwarder =
          ConsoleForwarder.attach(common, getLogger().getName());
    }

    getLogger().info(ServerThread.isFolia()
        ? "MC-Sync enabled (Folia)" : "MC-Sync enabled");

    // An unreadable config is only logged; the plugin stays enabled.
    String unreadable = BukkitConfigUpdate.unreadable(this);
    if (unreadable != null) {
      getLogger().severe(unreadable);
    }
  }

  private void attachBanAndRankSources(BukkitPlatformAdapter adapter) {
    // On servers below 1.21, or when the version cannot be parsed, banPlugins and vaultRanks stay
    // null and the adapter is never given sources.
    if (!attachesBanAndRankPlugins(serverMinecraftVersion())) {
      return;
    }

    // The core is copied to a final local so the anonymous sinks can relay ban, pardon and rank
    // events to it.
    final McSyncCommon shared = common;
    banPlugins = BanPlugins.attach(this, new eu.mc.sync.logic.services.command
        .BanListWatch.Sink() {
      @Override public void banned(eu.mc.sync.logic.services.command
          .BanEntry ban) {
        shared.onExternalBan(ban);
      }

      @Override public void pardoned(eu.mc.sync.logic.services.command
          .BanEntry ban) {
        shared.onExternalPardon(ban);
      }
    });
    vaultRanks = VaultRanks.attach(this,
        new java.util.function.BiConsumer<String, java.util.List<String>>() {
      @Override public void accept(String player, java.util.List<String> groups) {
        shared.onRanks(player, groups);
      }
    });
    adapter.setBanAndRankSources(banPlugins, vaultRanks);
  }

  /**
   * Returns true only for a non-null version that McVersions can parse and that compares at or
   * above "1.21".
   */
  static boolean attachesBanAndRankPlugins(String minecraftVersion) {
    return minecraftVersion != null
        && McVersions.parses(minecraftVersion)
        && McVersions.compare(minecraftVersion, "1.21") >= 0;
  }

  /**
   * What is wrong with the build, or null when the loader matches the
   * server. Only a Paper build on a non-Paper server is detected.
   */
  static String wrongLoader(String loader, ClassLoader classes) {
    // Builds for any other loader skip the probe and always pass.
    if (!"paper".equals(loader)) {
      return null;
    }
    try {
      // The class is looked up without being initialised, and a LinkageError counts as absent just
      // like ClassNotFoundException.
      Class.forName(PAPER_CLASS, false, classes);
      return null;
    } catch (ClassNotFoundException | LinkageError e) {
      return "This is the Paper build of MC-Sync, but this server is not Paper"
          + " (Spigot or CraftBukkit?). Please install the Spigot build."
          + " MC-Sync is disabled.";
    }
  }

  /**
   * Marker class whose presence wrongLoader treats as proof of a Paper server.
   */
  static final String PAPER_CLASS =
      "io.papermc.paper.event.player.AsyncChatEvent";

  private void registerCommand() {
    PluginCommand command = getCommand("mcsync");
    // A missing /mcsync entry is warned about, while a missing /discord entry is skipped silently;
    // each command uses one object as both executor and tab completer.
    if (command == null) {
      getLogger().warning("MC-Sync: /mcsync is missing from plugin.yml"
          + " and was not registered.");
      return;
    }
    McSyncCommand executor = new McSyncCommand(this, common);
    command.setExecutor(executor);
    command.setTabCompleter(executor);

    PluginCommand discord = getCommand("discord");
    if (discord != null) {
      DiscordCommand invite = new DiscordCommand(this, common);
      discord.setExecutor(invite);
      discord.setTabCompleter(invite);
    }
  }

  /**
   * Warns when the jar was built for a Minecraft version other than the
   * server's.
   */
  private void warnIfBuiltForAnotherVersion() {
    String problem = VersionCheck.problem(BuildInfo.get(), serverMinecraftVersion());
    if (problem != null) {
      getLogger().warning(problem);
    }
  }

  /**
   * The Minecraft version half of the server version ("1.21.1" out of
   * "1.21.1-R0.1-SNAPSHOT"), or null when it cannot be read.
   */
  private String serverMinecraftVersion() {
    String bukkitVersion = getServer().getBukkitVersion();
    if (bukkitVersion == null) {
      return null;
    }
    // Example: "1.21.1-R0.1-SNAPSHOT" has its dash at index 6, giving "1.21.1";
    // "1.21.1.build.5-alpha" is cut at the dash, then at ".build.", also giving "1.21.1".
    int dash = bukkitVersion.indexOf('-');
    String version = dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    /* Strip a ".build." suffix from the version as well. */
    int build = version.indexOf(".build.");
    return build < 0 ? version : version.substring(0, build);
  }

  @Override
  public void onDisable() {
    // Each part is released and nulled in turn, and the core shuts down last, after the ban and
    // rank sources are detached.
    if (consoleForwarder != null) {
      consoleForwarder.detach();
      consoleForwarder = null;
    }
    if (richChat != null) {
      richChat.disable();
      richChat = null;
    }
    if (vaultRanks != null) {
      vaultRanks.stop();
      vaultRanks = null;
    }
    if (banPlugins != null) {
      banPlugins.detach();
      banPlugins = null;
    }
    if (common != null) {
      common.shutdown();
    }
    getLogger().info("MC-Sync disabled");
  }
}
