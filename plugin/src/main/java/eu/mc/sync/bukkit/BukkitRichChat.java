/*
 * Handles the mcsync plugin-message channels. Incoming hellos on mcsync:hello are passed to
 * ClientMods, which returns a reply or null. Outgoing chat and emoji payloads go only to players
 * whose clients listen on the matching channel. On 1.21 or later, hellos that got a reply are kept
 * per player; disable stashes them in a system property, and the next enable replays them to
 * ClientMods for players who are still online. Per-player state is dropped on quit and on disable.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.services.message.ClientMods;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class BukkitRichChat implements PluginMessageListener, Listener {

    /**
     * Key of the system property that disable writes and enable reads and then clears.
     */
    static final String KEPT_HELLOS = "mcsync.richchat.hellos";

    private final Plugin plugin;
    private final ClientMods clients = new ClientMods();
    /**
     * Raw hello bytes for each player whose hello got a reply; null below 1.21, so every use
     * checks for null.
     */
    private final Map<UUID, byte[]> hellos;

    private BukkitRichChat(Plugin plugin, boolean keepHellos) {
        this.plugin = plugin;
        this.hellos = keepHellos ? new ConcurrentHashMap<UUID, byte[]>() : null;
    }

    /**
     * Returns null and registers nothing for a missing, unparsable or pre-1.13 version, so a
     * server on 1.12.2 gets no rich chat.
     */
    static BukkitRichChat enable(Plugin plugin, String minecraftVersion) {
        if (minecraftVersion == null || !McVersions.parses(minecraftVersion)
                || McVersions.compare(minecraftVersion, "1.13") < 0) {
            return null;
        }
        // From 1.21 on, received hellos are kept across a reload.
        final boolean keepHellos = McVersions.compare(minecraftVersion, "1.21") >= 0;
        BukkitRichChat channels = new BukkitRichChat(plugin, keepHellos);
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.registerIncomingPluginChannel(plugin, "mcsync:hello", channels);
        messenger.registerOutgoingPluginChannel(plugin, "mcsync:hello");
        messenger.registerOutgoingPluginChannel(plugin, "mcsync:chat");
        messenger.registerOutgoingPluginChannel(plugin, "mcsync:emojis");
        plugin.getServer().getPluginManager().registerEvents(channels, plugin);
        if (keepHellos) {
            channels.restore(System.getProperty(KEPT_HELLOS));
        }
        // The property is cleared even below 1.21, so a stash from an earlier run never lingers.
        System.clearProperty(KEPT_HELLOS);
        return channels;
    }

    /**
     * Replays each stashed hello through remember, but only for players who are online again,
     * which rebuilds their ClientMods state without a new handshake; no reply is sent to them
     * here.
     */
    void restore(String kept) {
        for (Map.Entry<UUID, byte[]> entry : decode(kept).entrySet()) {
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                remember(player.getUniqueId(), player.getName(), entry.getValue());
            }
        }
    }

    /**
     * The hello is kept only when ClientMods produced a reply, so handshakes without a reply are
     * never stashed.
     */
    private byte[] remember(UUID uuid, String name, byte[] hello) {
        byte[] reply = clients.hello(uuid, name, hello, BuildInfo.get().getModVersion());
        if (reply != null && hellos != null) {
            hellos.put(uuid, hello);
        }
        return reply;
    }

    /**
     * Writes uuid=base64 pairs joined by ';', the format decode reads back; an empty map gives an
     * empty string.
     */
    static String encode(Map<UUID, byte[]> hellos) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<UUID, byte[]> entry : hellos.entrySet()) {
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(entry.getKey()).append('=')
                .append(Base64.getEncoder().encodeToString(entry.getValue()));
        }
        return out.toString();
    }

    /**
     * Skips parts with no '=' or a leading '=', bad Base64, bad UUIDs and hellos over 4096 bytes.
     * A later duplicate UUID overwrites an earlier one, and insertion order is kept.
     */
    static Map<UUID, byte[]> decode(String text) {
        Map<UUID, byte[]> hellos = new LinkedHashMap<UUID, byte[]>();
        if (text == null || text.isEmpty()) {
            return hellos;
        }
        for (String part : text.split(";")) {
            int equals = part.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            try {
                byte[] hello = Base64.getDecoder().decode(part.substring(equals + 1));
                if (hello.length <= 4096) {
                    hellos.put(UUID.fromString(part.substring(0, equals)), hello);
                }
            } catch (IllegalArgumentException ignored) {
                // A corrupt reload stash must not break startup.
            }
        }
        return hellos;
    }

    ClientMods clients() {
        return clients;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Only hellos are handled inbound; messages on any other channel are ignored.
        if (!"mcsync:hello".equals(channel) || player == null) {
            return;
        }
        byte[] reply = remember(player.getUniqueId(), player.getName(), message);
        // A null reply means the hello got no answer, so nothing is sent back and no emojis
        // follow.
        if (reply == null) {
            return;
        }
        player.sendPluginMessage(plugin, "mcsync:hello", reply);
        byte[] emojis = clients.emojisFor(player.getUniqueId());
        // Emojis follow the reply only when ClientMods has some for the player and the client
        // listens on mcsync:emojis.
        if (emojis != null && player.getListeningPluginChannels().contains("mcsync:emojis")) {
            player.sendPluginMessage(plugin, "mcsync:emojis", emojis);
        }
    }

    /**
     * Returns false when the player is offline or the client does not listen on mcsync:chat, and
     * true only after sending.
     */
    boolean send(UUID uuid, byte[] payload) {
        Player player = plugin.getServer().getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            return false;
        }
        if (!player.getListeningPluginChannels().contains("mcsync:chat")) {
            return false;
        }
        player.sendPluginMessage(plugin, "mcsync:chat", payload);
        return true;
    }

    /**
     * Applies the same checks as send, for the emoji channel.
     */
    boolean sendEmojis(UUID uuid, byte[] payload) {
        Player player = plugin.getServer().getPlayer(uuid);
        if (player == null || !player.isOnline()
                || !player.getListeningPluginChannels().contains("mcsync:emojis")) {
            return false;
        }
        player.sendPluginMessage(plugin, "mcsync:emojis", payload);
        return true;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the player's ClientMods state and stashed hello, so a later reload does not replay
        // them.
        clients.forget(event.getPlayer().getUniqueId());
        if (hellos != null) {
            hellos.remove(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Writes the stash only when it is non-empty; ClientMods is cleared either way.
     */
    void disable() {
        if (hellos != null && !hellos.isEmpty()) {
            // The system property survives a plugin reload but not a JVM restart.
            System.setProperty(KEPT_HELLOS, encode(hellos));
            hellos.clear();
        }
        clients.clear();
    }

}
