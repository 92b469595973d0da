/*
 * Turns the bot's emoji answer into the exact bytes forwarded to clients. parse() keeps only array
 * entries whose id is a short run of digits and whose name is a short ASCII identifier, then
 * build() writes them into a fixed envelope until the byte cap from RichChat is reached. The
 * result is immutable and carries the count of kept entries and the server's validator; sameAs()
 * compares only the bytes, so the refresher can skip forwarding when nothing visible changed.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.mc.sync.rest.util.JsonUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A validated emoji list sent to players as {@code mcsync:emojis}.
 *
 * <ul>
 *   <li>{@code id} must be nothing but digits.</li>
 *   <li>{@code name} must be ASCII letters, digits and underscores only.</li>
 * </ul>
 *
 * <p>Entries breaking these rules are skipped. What is forwarded is not the server's original
 * answer but the re-serialised subset that satisfies these rules. Entries beyond the size cap
 * are dropped without error; the cap is measured in bytes.
 */
public final class EmojiList {

    /**
     * Declared above EMPTY on purpose: EMPTY is built during class initialisation and its build()
     * call uses this field, which would still be null if it were declared later.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Longest id accepted, in digits. */
    static final int MAX_ID_LENGTH = 20;

    /** Longest emoji name accepted. */
    static final int MAX_NAME_LENGTH = 32;

    /**
     * The envelope is plain ASCII, so its char count equals its byte count and build() can add it
     * to a byte total directly.
     */
    private static final String HEAD = "{\"v\":1,\"emojis\":[";
    private static final String TAIL = "]}";

    /** The list without emojis. */
    public static final EmojiList EMPTY = build(new ArrayList<String>(), null);

    private final byte[] payload;
    private final int count;
    private final String etag;

    private EmojiList(byte[] payload, int count, String etag) {
        this.payload = payload;
        this.count = count;
        this.etag = etag;
    }

    /**
     * @param body the list answer exactly as the bot sent it
     * @param etag the answer's validator; may be {@code null}
     *
     * @return the list to forward — validated, re-serialised and capped, which is not necessarily
     *         what the server sent; {@code null} for a body that is not JSON or carries no
     *         {@code emojis} list at all
     */
    public static EmojiList parse(String body, String etag) {
        // A null from JsonUtils.parseObject means there is no object to read, and the whole parse
        // fails rather than yielding an empty list.
        JsonObject root = JsonUtils.parseObject(body);
        if (root == null) {
            return null;
        }
        JsonElement emojis = root.get("emojis");
        // A missing or non-array emojis is a failed parse; an empty array instead gives a list
        // with count 0.
        if (emojis == null || !emojis.isJsonArray()) {
            return null;
        }
        JsonArray array = emojis.getAsJsonArray();
        List<String> usable = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            // Non-object entries are skipped one by one, so a bad entry does not cost the rest.
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject emoji = element.getAsJsonObject();
            if (usable(emoji)) {
                // The whole object is kept as Gson writes it, including any keys other than id and
                // name.
                usable.add(emoji.toString());
            }
        }
        return build(usable, etag);
    }

    /**
     * Serialises at most 32 KiB, including the envelope.
     */
    private static EmojiList build(List<String> entries, String etag) {
        StringBuilder out = new StringBuilder(HEAD);
        // Starts with the envelope size so the cap covers the complete payload, not just the
        // entries.
        int length = HEAD.length() + TAIL.length();
        int count = 0;
        for (String entry : entries) {
            // Every entry but the first also pays for its comma: a 40-byte entry after others
            // costs 41 bytes.
            int size = entry.getBytes(UTF_8).length + (count == 0 ? 0 : 1);
            if (length + size > RichChat.MAX_EMOJIS_BYTES) {
                // break, not continue: the first entry that does not fit ends the list, even if
                // smaller entries after it would fit.
                break;
            }
            if (count > 0) {
                out.append(',');
            }
            out.append(entry);
            length += size;
            count++;
        }
        out.append(TAIL);
        // With no entries this is HEAD and TAIL alone, {"v":1,"emojis":[]}, which is what EMPTY
        // holds.
        return new EmojiList(out.toString().getBytes(UTF_8), count, etag);
    }

    private static boolean usable(JsonObject emoji) {
        JsonElement id = emoji.get("id");
        if (id == null || !id.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive value = id.getAsJsonPrimitive();
        // The id may be a string or a number, as long as its text is digits only.
        if (!value.isString() && !value.isNumber()) {
            return false;
        }
        // getAsString gives the value's text, so 123 or "123" passes while -5, 1.5 or an id over
        // 20 digits fails digits().
        if (!digits(value.getAsString())) {
            return false;
        }
        String name = JsonUtils.text(emoji, "name");
        // A null from JsonUtils.text drops the entry; otherwise typeable() decides, so smile_2
        // passes and smile-2 or a 33-char name fails.
        return name != null && typeable(name);
    }

    private static boolean digits(String id) {
        if (id.isEmpty() || id.length() > MAX_ID_LENGTH) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static boolean typeable(String name) {
        if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters, digits and underscores.
            boolean wanted = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_';
            if (!wanted) {
                return false;
            }
        }
        return true;
    }

    /**
     * The re-serialised, bounded list as sent to clients.
     */
    public byte[] payload() {
        // The held array itself, not a copy; writing into it would also change what sameAs
        // compares.
        return payload;
    }

    /**
     * @return the emojis that survived — fewer than in the answer whenever the server sent
     *         something that is not a usable emoji, or more than the payload can hold
     */
    public int count() {
        return count;
    }

    /**
     * @return {@code true} for a list without emojis
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * @return the validator the server attached, or {@code null}
     */
    public String etag() {
        return etag;
    }

    /**
     * Two lists with the same bytes have nothing new to teach any client.
     *
     * @param other the list already in use, or {@code null}
     *
     * @return {@code true} when forwarding this list would change nothing
     */
    public boolean sameAs(EmojiList other) {
        // The etag is left out of the comparison, so a new validator on identical bytes still
        // counts as the same list.
        return other != null && Arrays.equals(payload, other.payload);
    }

    @Override
    public String toString() {
        return "EmojiList[" + count + ", " + payload.length + " B, " + etag + "]";
    }
}
