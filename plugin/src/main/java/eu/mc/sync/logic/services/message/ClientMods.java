/*
 * Tracks, per player id, the client mod each connected player announced, and holds the emoji list
 * shared with those clients. hello parses a payload through RichChat and, only when it is valid,
 * stores the result and returns the reply to write back; forget or clear end the tracking. The map
 * is concurrent and the emoji list volatile, so lookups and the client lists can be read on other
 * threads than the one handling hellos.
 */
package eu.mc.sync.logic.services.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The connected players who run a client mod, learned from their hello.
 * Clients that never say hello are absent from here and receive the plain
 * chat only.
 * <p>
 * The hello payload itself is parsed by {@link RichChat}; this class keeps
 * the resulting {@link ClientMod} per player.
 */
public final class ClientMods {

    private final ConcurrentMap<UUID, ClientMod> clients = new ConcurrentHashMap<>();

    /** The current emojis; empty until set. */
    private volatile EmojiList emojis = EmojiList.EMPTY;

    /**
     * Parses the payload of an incoming hello and tracks the client.
     *
     * @return payload to write back, or {@code null} when the payload is no valid hello
     */
    public byte[] hello(UUID player, String name, byte[] payload, String serverVersion) {
        ClientMod mod = RichChat.parseHello(player, name, payload);
        if (mod == null) {
            // An invalid hello leaves any earlier entry of the player in place.
            return null;
        }
        // A second hello from the same player replaces the earlier entry, so the newest feature
        // flags win.
        clients.put(player, mod);
        return RichChat.helloReply(serverVersion);
    }

    /** Stops tracking a player, e.g. on disconnect. */
    public void forget(UUID player) {
        // A null id is ignored instead of reaching the concurrent map, which rejects null keys.
        if (player != null) {
            clients.remove(player);
        }
    }

    /** Forgets all tracked clients. */
    public void clear() {
        clients.clear();
    }

    /** @return whether the player's client said hello */
    public boolean has(UUID player) {
        return player != null && clients.containsKey(player);
    }

    /** @return what is known about the player's client, or {@code null} */
    public ClientMod get(UUID player) {
        return player == null ? null : clients.get(player);
    }

    /** @return number of tracked client mods */
    public int count() {
        return clients.size();
    }

    /** @return whether any client mod is currently tracked */
    public boolean isEmpty() {
        return clients.isEmpty();
    }

    /** @return the current emoji list; never {@code null}, may be empty */
    public EmojiList emojis() {
        return emojis;
    }

    /** Replaces the emoji list; {@code null} means empty. */
    public void setEmojis(EmojiList list) {
        emojis = list == null ? EmojiList.EMPTY : list;
    }

    /** @return the number of current emojis */
    public int emojiCount() {
        return emojis.count();
    }

    /**
     * The emoji payload for a player - only for clients that want it, only
     * when there is something to send.
     *
     * @return the payload, or {@code null}
     */
    public byte[] emojisFor(UUID player) {
        ClientMod mod = get(player);
        // Read once into a local, so the emptiness check and the payload come from the same list
        // even if setEmojis runs meanwhile.
        EmojiList list = emojis;
        if (mod == null || !mod.wantsEmojis() || list.isEmpty()) {
            return null;
        }
        return list.payload();
    }

    /** @return the tracked clients that want the emojis */
    public List<ClientMod> emojiClients() {
        List<ClientMod> wanting = new ArrayList<>();
        // Builds a fresh list on each call from a weakly consistent view, so clients added or
        // removed during the loop may or may not appear.
        for (ClientMod each : clients.values()) {
            if (each.wantsEmojis()) {
                wanting.add(each);
            }
        }
        return wanting;
    }

    /**
     * The tracked clients that want the rich chat data.
     *
     * @return the clients to send rich chat to
     */
    public List<ClientMod> richChatClients() {
        List<ClientMod> rich = new ArrayList<>();
        for (ClientMod each : clients.values()) {
            if (each.wantsRichChat()) {
                rich.add(each);
            }
        }
        return rich;
    }
}
