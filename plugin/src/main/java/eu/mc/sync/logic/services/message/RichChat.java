/*
 * Parses and builds the small JSON messages of the mcsync channels. parseHello() turns a client's
 * hello bytes into a ClientMod with a bounded, normalised feature list, helloReply() writes the
 * server's answer, and chatPayload() assembles a chat message by string concatenation around
 * components the caller has already produced. All payloads are UTF-8 and each kind has its own
 * byte cap, with MAX_EMOJIS_BYTES read by EmojiList when it builds its payload.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.mc.sync.rest.util.JsonUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The JSON carried on the {@code mcsync:*} channels: the client's hello, the server's reply,
 * and rich chat payloads.
 *
 * <p>This class is <em>only</em> parsing and building; deciding what to send is left to the
 * caller.
 */
public final class RichChat {

    /** Client to server: here is my mod and what I can do. */
    public static final String HELLO = "mcsync:hello";
    /** Server to client: a rich chat message. */
    public static final String CHAT = "mcsync:chat";
    /** Server to client: the complete emoji list. */
    public static final String EMOJIS = "mcsync:emojis";

    /**
     * Protocol version written in every reply and chat payload; a hello must carry at least this
     * value.
     */
    public static final int VERSION = 1;
    /** Largest chat payload, in bytes. */
    public static final int MAX_CHAT_BYTES = 32 * 1024;
    /** Largest emoji list payload, in bytes. */
    public static final int MAX_EMOJIS_BYTES = 32 * 1024;
    /** Largest hello accepted, in bytes. */
    public static final int MAX_HELLO_BYTES = 4 * 1024;
    /** Most features read from a hello; further entries are ignored. */
    static final int MAX_FEATURES = 16;
    /** Longest feature name accepted. */
    static final int MAX_NAME_LENGTH = 32;
    /** Longest mod version kept; longer ones are cut. */
    static final int MAX_MOD_VERSION_LENGTH = 64;

    /** Feature name a client announces for the emoji list. */
    public static final String FEATURE_EMOJI = "emoji";
    /** Feature name a client announces for media. */
    public static final String FEATURE_MEDIA = "media";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private RichChat() {
    }

    /**
     * Reads a {@code mcsync:hello}.
     *
     * <p>A hello with no numeric {@code v}, or a lesser one, is refused rather than guessed at.
     *
     * @param player from whom the payload came
     * @param name   the player's name
     * @param hello  the payload as sent
     *
     * @return what was read, or {@code null} for one that does not hold up — too large, not
     *         JSON, or in no version we understand
     */
    public static ClientMod parseHello(UUID player, String name, byte[] hello) {
        // The byte cap is tested on the raw array before decoding, so a large hello is never
        // turned into a String.
        if (player == null || name == null || hello == null || hello.length == 0
                || hello.length > MAX_HELLO_BYTES) {
            return null;
        }
        // Malformed UTF-8 is not an error here; the decoder replaces bad sequences and JSON
        // parsing decides what follows.
        JsonObject root = JsonUtils.parseObject(new String(hello, UTF_8));
        if (root == null) {
            return null;
        }
        JsonElement version = root.get("v");
        // A string "1" is not a number to isNumber(), so such a hello is refused as well.
        if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        // The integer conversion can fail for a number Java cannot hold; such a hello is refused.
        try {
            // Newer versions are accepted: v 2 passes, v 0 is refused.
            if (version.getAsInt() < VERSION) {
                return null;
            }
        } catch (RuntimeException tooBigOrFractional) {
            return null;
        }

        String mod = JsonUtils.text(root, "mod");
        // The mod text is cut, not rejected: a 100-char version keeps its first 64 chars, and null
        // stays null.
        if (mod != null && mod.length() > MAX_MOD_VERSION_LENGTH) {
            mod = mod.substring(0, MAX_MOD_VERSION_LENGTH);
        }
        List<String> features = new ArrayList<>();
        JsonElement advertised = root.get("features");
        if (advertised != null && advertised.isJsonArray()) {
            JsonArray list = advertised.getAsJsonArray();
            for (JsonElement entry : list) {
                // Stop once the feature cap is reached.
                if (features.size() >= MAX_FEATURES) {
                    break;
                }
                // The cap counts accepted features, not entries read, so non-strings and
                // duplicates in front do not use it up.
                if (entry == null || !entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                    continue;
                }
                // Normalising before the duplicate test makes " Emoji " and "emoji" one feature;
                // Locale.ROOT keeps lowercasing independent of the default locale.
                String feature = entry.getAsString().trim().toLowerCase(Locale.ROOT);
                if (feature.isEmpty() || feature.length() > MAX_NAME_LENGTH || features.contains(feature)) {
                    continue;
                }
                features.add(feature);
            }
        }
        // The list handed over is wrapped unmodifiable, so it cannot be added to through that
        // reference.
        return new ClientMod(player, name, mod, Collections.unmodifiableList(features));
    }

    /**
     * The answer to a hello: the protocol version and the server's version.
     *
     * @param server the server's version, or {@code null}
     */
    public static byte[] helloReply(String server) {
        JsonObject reply = new JsonObject();
        reply.addProperty("v", VERSION);
        // A null server becomes an empty string, so the reply always has both keys, e.g.
        // {"v":1,"server":""}.
        reply.addProperty("server", server == null ? "" : server);
        return reply.toString().getBytes(UTF_8);
    }

    /**
     * Builds a {@code mcsync:chat} carrying the plain text and the rich component.
     *
     * @return the wire form, or {@code null} for a missing or non-object component or an
     *         oversized payload
     */
    public static byte[] chatPayload(String plain, String rich) {
        return chatPayload(plain, rich, null);
    }

    /**
     * Same as above, with an optional reply component; a reply that does not start with { is left
     * out rather than failing the whole payload.
     */
    public static byte[] chatPayload(String plain, String rich, String reply) {
        // Only the first character of rich is tested; it is inserted without parsing, so the
        // result is valid JSON only when rich is a complete JSON object.
        if (plain == null || rich == null || !rich.startsWith("{")) {
            return null;
        }
        // {@code plain} is escaped by Gson.
        List<String> parts = new ArrayList<>();
        parts.add("\"v\":" + VERSION);
        // Wrapping plain in a JsonPrimitive and using its toString gives a quoted, escaped JSON
        // string.
        parts.add("\"plain\":" + new JsonPrimitive(plain));
        parts.add("\"rich\":" + rich);
        if (reply != null && reply.startsWith("{")) {
            parts.add("\"reply\":" + reply);
        }
        StringBuilder out = new StringBuilder();
        out.append('{');
        // Parts are joined with commas in insertion order, giving {"v":1,"plain":...,"rich":...}
        // with reply last when present.
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(parts.get(i));
        }
        out.append('}');
        String body = out.toString();
        // A cheap early exit: UTF-8 never needs fewer bytes than a string has chars, so a body
        // over the cap in chars is over it in bytes too, e.g. 20000 chars of é encode to 40000
        // bytes.
        if (body.length() > MAX_CHAT_BYTES) {
            return null;
        }
        byte[] payload = body.getBytes(UTF_8);
        // Measured in bytes as well, since multi-byte characters can push the encoded payload
        // over the cap.
        return payload.length > MAX_CHAT_BYTES ? null : payload;
    }

    /** Decodes a payload as UTF-8. */
    public static String text(byte[] payload) {
        // Null in gives null out; other bytes are decoded without validation.
        return payload == null ? null : new String(payload, UTF_8);
    }

}
