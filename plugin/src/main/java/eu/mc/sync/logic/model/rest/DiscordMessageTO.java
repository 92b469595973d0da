/*
 * Holds a Discord message with its creation time and three optional structured views. The rich
 * view arrives as a JSON string, is parsed once in the constructor and stored as a JsonElement,
 * and getRich serializes it back. The reply element is stored raw and only normalized through
 * ReplyInfoTO.of when getReply is called. Equality and hash use only message and created.
 */
package eu.mc.sync.logic.model.rest;

import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.rest.util.StrictText;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * A Discord message, with optional structured views: {@code component} is
 * the message's text component as a JSON string, {@code rich} the
 * interactive view as a JSON object and {@code reply} the direct-reply
 * reference.
 */
public final class DiscordMessageTO {
    /**
     * The text of the message.
     */
    private final String message;

    /**
     * The date the message was created.
     */
    private final LocalDateTime created;

    /**
     * The structured component view of the message, or {@code null}.
     */
    @JsonAdapter(StrictText.class)
    private final String component;

    /**
     * The interactive view of the message, or {@code null}.
     */
    private final JsonElement rich;

    /**
     * The direct-reply reference, or {@code null} — see {@link ReplyInfoTO}.
     */
    private final JsonElement reply;

    /**
     * @param message The text of the message.
     * @param created The date the message was created.
     */
    public DiscordMessageTO(String message, LocalDateTime created) {
        // The shorter constructors all chain to the five-argument one, passing null for each view
        // they omit.
        this(message, created, null, null, null);
    }

    public DiscordMessageTO(String message, LocalDateTime created, String component) {
        this(message, created, component, null, null);
    }

    public DiscordMessageTO(String message, LocalDateTime created, String component, String rich) {
        this(message, created, component, rich, null);
    }

    public DiscordMessageTO(String message, LocalDateTime created, String component, String rich, JsonElement reply) {
        this.message = message;
        this.created = created;
        this.component = component;
        // Parsing happens at construction. What a malformed rich string leads to depends on
        // JsonUtils.parseObject.
        this.rich = rich == null ? null : JsonUtils.parseObject(rich);
        this.reply = reply;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    /** The component JSON string, or {@code null}. */
    public String getComponent() {
        return component;
    }

    /** The interactive view's JSON string, or {@code null}. */
    public String getRich() {
        // Only a JSON object is returned; any other stored element gives null. The text is rebuilt
        // from the parsed tree, so its spacing may differ from the original string.
        return rich != null && rich.isJsonObject() ? rich.toString() : null;
    }

    /** The reply reference in its normalized form, or {@code null}. */
    public ReplyInfoTO getReply() {
        // Normalization runs on every call, so each call builds a new ReplyInfoTO. It returns null
        // when the reply is absent or has neither a valid id nor a toAuthor.
        return ReplyInfoTO.of(reply);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DiscordMessageTO)) return false;
        DiscordMessageTO other = (DiscordMessageTO) obj;
        // component, rich and reply are left out, so messages with the same text and time compare
        // equal whatever their views.
        return Objects.equals(message, other.message) && Objects.equals(created, other.created);
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, created);
    }

    @Override
    public String toString() {
        return "DiscordMessageTO[message=" + message + ", created=" + created + "]";
    }
}
