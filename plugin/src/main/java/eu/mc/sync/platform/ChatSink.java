/*
 * Defines how Discord chat reaches players on a host. Only broadcast(String) and
 * broadcastComponent(String, Set) must be implemented, and the other defaults route through them.
 * The single-argument component call passes an empty skip set. Reply lines are built with
 * DiscordReplies.lineComponent and sent through broadcastReplyComponent, which by default is a
 * plain component broadcast. The remaining defaults describe a host without client mods or payload
 * channels, one that keeps mute flags in memory.
 */
package eu.mc.sync.platform;

import eu.mc.sync.logic.services.message.ClientMods;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.logic.services.player.DiscordChatMutes;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Where chat coming from Discord is broadcast into the server.
 */
public interface ChatSink {

    /**
     * Broadcasts a fully formatted line.
     *
     * @param line the chat line to broadcast, with any colour code (§) already embedded
     */
    void broadcast(String line);

    /** Whether plain-text broadcasts also reach the console. */
    default boolean broadcastReachesConsole() {
        return true;
    }

    /**
     * Broadcasts an already-built component to every player.
     *
     * @return whether the component was broadcast
     */
    default boolean broadcastComponent(String encoded) {
        // An empty skip set means no player is excluded.
        return broadcastComponent(encoded, Collections.<String>emptySet());
    }

    /**
     * Broadcasts an already-built component to every player outside {@code skip}.
     *
     * @param encoded the component, in its encoded form
     * @param skip    names to exclude from the recipients
     * @return whether the component was broadcast
     */
    boolean broadcastComponent(String encoded, Set<String> skip);

    /**
     * Like {@link #broadcastComponent(String, Set)}, but for a Discord reply line.
     */
    default boolean broadcastReplyComponent(String encoded, Set<String> skip) {
        return broadcastComponent(encoded, skip);
    }

    /**
     * Broadcasts a Discord reply line with {@code target}'s identity attached, rendered with
     * {@link DiscordReplies#lineComponent}.
     */
    default boolean broadcastReplyLine(String line, DiscordReplies.Target target, boolean translatable,
                                       Set<String> skip) {
        // A host that overrides only broadcastReplyComponent still gets reply lines rendered here
        // before they reach it.
        return broadcastReplyComponent(
                DiscordReplies.lineComponent(line, target, translatable), skip);
    }

    /**
     * Broadcasts {@code line} to every player outside {@code skip}. By default, {@code skip} is ignored.
     *
     * @param line the chat line to broadcast, with any colour code (§) already embedded
     * @param skip names to exclude from the recipients
     */
    default void broadcast(String line, Set<String> skip) {
        // A host that does not override this also sends the line to the players named in skip.
        broadcast(line);
    }

    /** The client-mod directory, or {@code null} when there is none. */
    default ClientMods clientMods() {
        return null;
    }

    /**
     * Sends a rich chat payload to the given player.
     *
     * @return whether the payload was sent
     */
    default boolean sendRichChat(UUID playerUuid, byte[] json) {
        // False tells the caller nothing was delivered, since the default host has no rich chat
        // channel.
        return false;
    }

    /**
     * Sends the emoji payload to the given player.
     *
     * @return whether the payload was sent
     */
    default boolean sendEmojis(UUID playerUuid, byte[] json) {
        // False likewise means the emoji payload was not delivered.
        return false;
    }

    /** The store the mute flags are kept in; in memory by default. */
    default DiscordChatMutes.Store muteStore() {
        return DiscordChatMutes.IN_MEMORY;
    }
}
