/*
 * Hub for ban plugins that keep their own ban lists beside banned-players.json. attach hooks each
 * installed and enabled plugin it knows (today only LiteBans) and returns null when none is. Each
 * ban or pardon is relayed to the sink as a BanEntry, with its times in BanEntry.instant form so
 * they compare with the vanilla entries. The LiteBans types are touched only inside the nested
 * LiteBansLink and the liteBans callback, so this class also loads where LiteBans is absent.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.command.BanListWatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import litebans.api.Entry;
import litebans.api.Events;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Relays the bans and pardons of other ban plugins to the core.
 */
final class BanPlugins {

    /** The source name LiteBans is reported under in {@link #sources()}. */
    static final String LITEBANS = "litebans";

    private final Server server;
    private final BanListWatch.Sink sink;
    /** The registered LiteBans listener, or null when LiteBans is not hooked. */
    private volatile Object liteBansHook;

    private BanPlugins(Server server, BanListWatch.Sink sink) {
        this.server = server;
        this.sink = sink;
    }

    /**
     * Hooks every supported ban plugin that is enabled; null when there is none to hook.
     */
    static BanPlugins attach(JavaPlugin plugin, BanListWatch.Sink sink) {
        BanPlugins plugins = new BanPlugins(plugin.getServer(), sink);
        if (plugin.getServer().getPluginManager().isPluginEnabled("LiteBans")) {
            try {
                plugins.liteBansHook = LiteBansLink.register(plugins);
            } catch (RuntimeException | LinkageError e) {
                // An API this build does not fit leaves LiteBans bans out; vanilla bans still go.
                plugin.getLogger().warning("LiteBans is installed, but its bans cannot be read (" + e + ").");
            }
        }
        return plugins.liteBansHook == null ? null : plugins;
    }

    /** Unhooks from every ban plugin. */
    void detach() {
        Object hook = liteBansHook;
        liteBansHook = null;
        if (hook != null) {
            try {
                LiteBansLink.unregister(hook);
            } catch (RuntimeException | LinkageError e) {
                // LiteBans may already be gone at shutdown.
            }
        }
    }

    /** The hooked ban plugins, by the names banSources reports. */
    List<String> sources() {
        List<String> sources = new ArrayList<>();
        if (liteBansHook != null) {
            sources.add(LITEBANS);
        }
        return sources;
    }

    /**
     * One LiteBans entry added or removed, on a LiteBans thread. Only bans of a player are
     * relayed; mutes, warnings, kicks and IP-only bans are not, nor a ban whose player's name
     * the server does not know. The source is whoever issued the ban, as in banned-players.json.
     */
    void liteBans(Entry entry, boolean added) {
        if (!"ban".equals(entry.getType()) || entry.getUuid() == null) {
            return;
        }
        String name;
        try {
            OfflinePlayer player = server.getOfflinePlayer(UUID.fromString(entry.getUuid()));
            name = player.getName();
        } catch (IllegalArgumentException notAPlayer) {
            return;
        }
        if (name == null) {
            return;
        }
        String expires = entry.isPermanent() ? null : BanEntry.instant(new Date(entry.getDateEnd()));
        BanEntry ban = new BanEntry(name, entry.getExecutorName(), BanEntry.instant(new Date(entry.getDateStart())),
                expires, entry.getReason(), entry.getUuid());
        if (added) {
            sink.banned(ban);
        } else {
            sink.pardoned(ban);
        }
    }

    /** The only code that links against LiteBans' event API, loaded on first use. */
    private static final class LiteBansLink {

        static Object register(BanPlugins owner) {
            LiteBansHook hook = new LiteBansHook(owner);
            Events.get().register(hook);
            return hook;
        }

        static void unregister(Object hook) {
            Events.get().unregister((Events.Listener) hook);
        }
    }
}
