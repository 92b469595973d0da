/*
 * Delivers one Discord message to the game chat at most once per fingerprint of creation time and
 * text. dispatch runs under the instance lock and rejects repeats through RecentIds. It then sends
 * an optional reply context line and remembers a click target in DiscordReplies when the server
 * offers the reply command. Next it sends the rich chat payload to client mods that want it, and
 * finally tries a checked JSON component, then a clickable plain reply line, then a bare line.
 * Players reached by rich chat, and muted online players when mutes are known, are left out of the
 * component and the reply line.
 */
package eu.mc.sync.logic.services.message;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.model.rest.ReplyInfoTO;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.platform.FormatCodes;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts Discord messages on the server chat - as a JSON component when the
 * entry carries a valid one, otherwise as a plain line - and sends the rich
 * chat payload to players whose client mod wants it.
 * <p>
 * A short memory of fingerprints ({@link RecentIds}) keeps an entry that is
 * delivered again from being shown twice.
 */
public final class DiscordMessageDispatcher {

    /** How many fingerprints are remembered at most. */
    static final int MEMORY = 64;

    private final PlatformAdapter platform;
    /**
     * Shared across calls and touched only inside the synchronized dispatch.
     */
    private final RecentIds recent = new RecentIds(MEMORY);
    private final DiscordChatMutes mutes;
    private final DiscordReplies replies;

    public DiscordMessageDispatcher(PlatformAdapter platform) {
        this(platform, null);
    }

    public DiscordMessageDispatcher(PlatformAdapter platform, DiscordChatMutes mutes) {
        this(platform, mutes, null);
    }

    /**
     * @param mutes the mutes whose holders must not see the chat of Discord
     *              (may be {@code null} — without it everybody sees it)
     * @param replies reply memory whose click targets are attached to the
     *                chat of Discord (may be {@code null} – lines are sent plain)
     */
    public DiscordMessageDispatcher(PlatformAdapter platform, DiscordChatMutes mutes, DiscordReplies replies) {
        this.platform = platform;
        this.mutes = mutes;
        this.replies = replies;
    }

    /**
     * Broadcasts a message unless it was just shown.
     *
     * @return {@code true} when it went out, {@code false} when it was missing or seen before
     */
    public synchronized boolean dispatch(DiscordMessageTO msg) {
        if (msg == null || msg.getMessage() == null) {
            return false;
        }
        String fingerprint = fingerprint(msg);
        // A fingerprint that is already remembered ends the call with false before anything is
        // sent.
        if (!recent.isNew(fingerprint)) {
            return false;
        }
        boolean broadcasted = false;
        try {
            // The line naming whom the message answers goes out first, on its own.
            ReplyInfoTO reply = msg.getReply();
            String context = DiscordReplies.contextLine(reply);
            if (context != null) {
                platform.broadcast(context);
                // When broadcasts already reach the console the context line is not logged a
                // second time; the logged copy has its § codes removed.
                if (!platform.broadcastReachesConsole()) {
                    platform.logInfo(LogText.oneLine(stripCodes(context)));
                }
            }
            // A click target only makes sense when the server offers the command to answer it.
            DiscordReplies.Target target = replies != null && reply != null && reply.getId() != null
                    && platform.hasMcsyncCommand()
                    ? replies.remember(reply.getId(), msg.getMessage(), reply.getAuthor()) : null;
            // Decides between translatable and plain hover text, and is only computed when a click
            // target exists.
            boolean modern = target != null && DiscordReplies.translatableHover(minecraftVersion());
            // Players reached with rich chat are left out of the lines below.
            Set<String> rich = sendRich(msg, target);
            String component = EmojiComponent.checked(msg.getComponent());
            // Attach the reply click; the component stays unchanged when that fails.
            if (component != null && target != null) {
                String withClick = DiscordReplies.clickable(component, target, modern);
                if (withClick != null) {
                    component = withClick;
                }
            }
            Set<String> skip = withMutedOnline(rich);
            boolean shown = false;
            if (component != null) {
                // Broadcasts to everyone when nobody has to be skipped; otherwise the rich readers
                // and muted online players are excluded by name.
                shown = skip.isEmpty()
                        ? platform.broadcastComponent(component)
                        : platform.broadcastComponent(component, skip);
            }
            // Without a usable component, the plain line still carries the reply click.
            if (!shown && target != null) {
                shown = platform.broadcastReplyLine(msg.getMessage(), target, modern, skip);
            }
            // True only when a component or a reply line went out; the bare line below never sets
            // it.
            broadcasted = shown;
            if (!broadcasted) {
                // Last resort when neither a component nor a reply line was shown; it skips the
                // names that were reached by rich chat and muted online players.
                if (skip.isEmpty()) {
                    platform.broadcast(msg.getMessage());
                } else {
                    platform.broadcast(msg.getMessage(), skip);
                }
            }
        } catch (RuntimeException broken) {
            // Forgetting the fingerprint lets a later delivery of the same message try again; the
            // exception still propagates to the caller.
            recent.forget(fingerprint);
            throw broken;
        }
        // Log the line when it did not reach the console as plain text.
        if (broadcasted || !platform.broadcastReachesConsole()) {
            platform.logInfo(LogText.oneLine(msg.getMessage()));
        }
        // True once the message passed the repeat check and nothing threw, whichever path carried
        // it.
        return true;
    }

    /**
     * Sends the rich chat payload to every player whose client wants it and
     * who did not mute Discord chat.
     *
     * @return names of the players who got the payload and must not get a
     *         plain line as well
     */
    private Set<String> sendRich(DiscordMessageTO msg, DiscordReplies.Target target) {
        ClientMods clients = platform.clientMods();
        if (clients == null || clients.isEmpty()) {
            return Collections.emptySet();
        }
        // Without rich data on the message there is no payload, and every player falls back to the
        // chat lines.
        if (msg.getRich() == null) {
            return Collections.emptySet();
        }
        List<ClientMod> readers = clients.richChatClients();
        if (readers.isEmpty()) {
            return Collections.emptySet();
        }
        byte[] payload = RichChat.chatPayload(msg.getMessage(), msg.getRich(),
                DiscordReplies.richReply(target));
        // A null payload means the message is too large for the rich chat channel; the empty set
        // makes every player receive a line instead.
        if (payload == null) {
            platform.logDebug("Rich chat: message too large for mcsync:chat, sending the line.");
            return Collections.emptySet();
        }
        Set<String> reached = new LinkedHashSet<>();
        for (ClientMod reader : readers) {
            // Muted players get no rich chat.
            if (mutes != null && mutes.isMuted(reader.getName())) {
                continue;
            }
            try {
                // Only players whose send reports success are added, so a failed send still leaves
                // the player to receive a line.
                if (platform.sendRichChat(reader.getPlayer(), payload)) {
                    reached.add(reader.getName());
                }
            } catch (RuntimeException broken) {
                // One failing connection must not block the others.
                platform.logDebug("Rich chat to " + reader.getName() + " failed: " + broken);
            }
        }
        return reached;
    }

    /** Adds the online players with muted Discord chat to the given names. */
    private Set<String> withMutedOnline(Set<String> skip) {
        if (mutes == null) {
            return skip;
        }
        // Copied, so the caller's set (possibly the immutable empty set from sendRich) is never
        // changed.
        Set<String> leftOut = new LinkedHashSet<>(skip);
        for (String name : platform.onlinePlayers()) {
            if (mutes.isMuted(name)) {
                leftOut.add(name);
            }
        }
        return leftOut;
    }

    /** The §-codes removed — the console gets plain text. */
    private static String stripCodes(String line) {
        return FormatCodes.strip(line);
    }

    /**
     * The Minecraft version the platform reports; the build's version when it
     * reports none.
     */
    private String minecraftVersion() {
        String running = null;
        try {
            running = platform.minecraftVersion();
        } catch (RuntimeException broken) {
            // Falls back to the build's version below.
        }
        // A null, empty or throwing platform answer falls back to the Minecraft version recorded
        // in the build.
        return running == null || running.isEmpty() ? BuildInfo.get().getMinecraftVersion() : running;
    }

    private String fingerprint(DiscordMessageTO msg) {
        // Creation time plus text, so the same text with a different creation time counts as a
        // different message.
        return msg.getCreated() + "|" + msg.getMessage();
    }
}
