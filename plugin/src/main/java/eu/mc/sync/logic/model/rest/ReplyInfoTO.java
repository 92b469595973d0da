/*
 * Turns a loosely typed reply JSON object into a fixed four-field value. of reads each field
 * through text, which accepts only non-blank JSON strings, trims them and truncates them to
 * MAX_TEXT_LENGTH. The id must then also pass isSnowflake. The constructors store values as given
 * without these checks, so only instances built by of are known to be normalized.
 */
package eu.mc.sync.logic.model.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The normalized form of a reply reference, produced by
 * {@link #of(JsonElement)}. Only the four known fields are kept, each
 * validated and truncated to 200 characters.
 */
public final class ReplyInfoTO {
    /**
     * The limit counts UTF-16 chars, not code points.
     */
    static final int MAX_TEXT_LENGTH = 200;
    /**
     * Twenty is the most digits isSnowflake accepts, so a 21-digit id is dropped to null.
     */
    private static final int MAX_ID_LENGTH = 20;

    private final String id;
    private final String author;
    private final String toAuthor;
    private final String toExcerpt;

    public ReplyInfoTO(String id, String toAuthor, String toExcerpt) {
        // The three-argument form leaves author null.
        this(id, null, toAuthor, toExcerpt);
    }

    public ReplyInfoTO(String id, String author, String toAuthor, String toExcerpt) {
        this.id = id;
        this.author = author;
        this.toAuthor = toAuthor;
        this.toExcerpt = toExcerpt;
    }

    /**
     * Normalize a reply object, or {@code null} when it yields no reference
     * (absent, not an object, or neither a valid id nor a toAuthor).
     */
    public static ReplyInfoTO of(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject reply = element.getAsJsonObject();
        String id = text(reply, "id");
        // Only an id of 1..20 ASCII digits is kept.
        if (id != null && !isSnowflake(id)) {
            id = null;
        }
        String author = text(reply, "author");
        // The excerpt is only kept together with toAuthor.
        String toAuthor = text(reply, "toAuthor");
        // For example, {"toExcerpt":"hi"} without a toAuthor keeps no excerpt. With no valid id
        // either, of returns null.
        String toExcerpt = toAuthor == null ? null : text(reply, "toExcerpt");
        // An author alone is not enough: {"author":"a"} yields null.
        if (id == null && toAuthor == null) {
            return null;
        }
        return new ReplyInfoTO(id, author, toAuthor, toExcerpt);
    }

    private static String text(JsonObject reply, String key) {
        JsonElement element = reply.get(key);
        // Numbers, booleans, arrays, objects and JSON null all count as absent. So an id sent as a
        // number, {"id":123}, is dropped.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        // Trimming happens before the length check, so surrounding whitespace does not count
        // toward the 200 chars.
        String value = element.getAsString().trim();
        if (value.isEmpty()) {
            return null;
        }
        if (value.length() <= MAX_TEXT_LENGTH) {
            return value;
        }
        // Truncate without breaking a surrogate pair.
        int end = Character.isHighSurrogate(value.charAt(MAX_TEXT_LENGTH - 1)) ? MAX_TEXT_LENGTH - 1 : MAX_TEXT_LENGTH;
        return value.substring(0, end);
    }

    static boolean isSnowflake(String id) {
        // Rejects the empty string itself, since this method is package-visible and does not rely
        // on text having filtered blanks.
        if (id.isEmpty() || id.length() > MAX_ID_LENGTH) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // Only ASCII '0' to '9' pass, so "-1" and non-ASCII digits fail.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** The replied-to message's id, or {@code null}. */
    public String getId() {
        return id;
    }

    /** The author of the replying message, or {@code null}. */
    public String getAuthor() {
        return author;
    }

    /** The replied-to message's author name, or {@code null}. */
    public String getToAuthor() {
        return toAuthor;
    }

    /** The replied-to message's content preview, or {@code null}. Always {@code null} when toAuthor is. */
    public String getToExcerpt() {
        return toExcerpt;
    }

    @Override
    public String toString() {
        // author and toExcerpt are left out of the string form.
        return "ReplyInfoTO[id=" + id + ", toAuthor=" + toAuthor + "]";
    }
}
