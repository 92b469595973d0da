/*
 * Guards Minecraft text component JSON before it reaches a player. checked() parses the string
 * strictly with Gson, walks the tree through safe() against a fixed key allowlist, and returns
 * Gson's own re-serialisation of what it read; isSafe() reduces that to a yes or no. tellraw()
 * then wraps an already vetted component in a command for all players, optionally excluding named
 * ones, and canLeaveOut() tells the caller whether the running version understands that exclusion.
 * Nothing but constants is shared, so the methods do not depend on call order.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import eu.mc.sync.logic.McVersions;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Vets the <em>Minecraft text component</em> JSON string the bot hands over, before it is sent
 * to a client or used in a <code>tellraw</code> command.
 *
 * <p>The test is an allowlist of keys rather than a blocklist: anything not on it rejects the
 * whole component. {@code clickEvent} and {@code insertion} are <em>not</em> on the allowlist.
 */
public final class EmojiComponent {

    /** The only keys a component may carry; everything else rejects the whole message. */
    private static final Set<String> ALLOWED_KEYS = new HashSet<>(Arrays.asList(
            "text",
            "extra",
            "translate",
            "fallback",
            "with",
            "color",
            "type",
            "object",
            "atlas",
            "sprite"
    ));

    /** Upper bound on the component length, both as received and as re-serialised. */
    static final int MAX_LENGTH = 16000;

    /**
     * HTML escaping is off, so characters such as < > and = are written back as themselves rather
     * than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Lowest version for which canLeaveOut reports the quoted name=! selectors that tellraw writes
     * as usable.
     */
    private static final String QUOTED_SELECTOR_SINCE = "1.13";

    private EmojiComponent() {
    }

    /**
     * Whether the string is a component that may be used — see {@link #checked(String)}.
     *
     * @param component the raw JSON string the bot sent; may be {@code null}
     *
     * @return {@code true} for a component that may be run or sent
     */
    public static boolean isSafe(String component) {
        return checked(component) != null;
    }

    /**
     * Hands back the component JSON, re-serialised by the same parser the check read it with,
     * once it has passed the allowlist.
     *
     * @param component the raw JSON string the bot sent; may be {@code null}
     *
     * @return the re-serialised component JSON, or {@code null} for anything that must never
     *         be sent to a player
     */
    public static String checked(String component) {
        // Length is checked in chars before any parsing, so oversized input is refused without
        // building a tree.
        if (component == null || component.isEmpty() || component.length() > MAX_LENGTH) {
            return null;
        }
        // A component has no business spanning lines.
        if (component.indexOf('\n') >= 0 || component.indexOf('\r') >= 0) {
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(component));
            // Strict mode makes Gson refuse comments, unquoted keys and single-quoted strings
            // instead of accepting them.
            reader.setLenient(false);
            JsonElement root = GSON.getAdapter(JsonElement.class).read(reader);
            // After one full value the reader must be at the end; input such as
            // {"text":"a"}{"text":"b"} stops here.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                // Anything after the component has no business being there.
                return null;
            }
            // Only an object may be the root: a bare string or an array is refused here even
            // though safe() would accept either.
            if (root == null || !root.isJsonObject() || !safe(root)) {
                return null;
            }
            // The returned text is Gson's output, not the caller's input, so whatever was read is
            // written back in one canonical form.
            String checked = GSON.toJson(root);
            // Checked again because re-serialisation can change the length, for example when
            // escapes in the input are written back differently.
            return checked.length() > MAX_LENGTH ? null : checked;
        } catch (IOException jsonSyntaxError) {
            return null;
        } catch (RuntimeException jsonSyntaxError) {
            // Malformed input must never escape this method.
            return null;
        }
    }

    /**
     * Whether a JSON element holds only strings, arrays of safe objects, and objects whose keys
     * are all allowed and whose values are all safe.
     */
    private static boolean safe(JsonElement element) {
        // Recursion visits every value, so the allowlist applies at any depth, inside extra and
        // with as well as at the root.
        if (element.isJsonPrimitive()) {
            // Only strings are text; a number or boolean is rejected.
            return element.getAsJsonPrimitive().isString();
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement entry : array) {
                // Array entries must be objects: {"extra":[{"text":"a"}]} passes, while
                // {"extra":["a"]} fails even though a lone string value is accepted elsewhere.
                if (!entry.isJsonObject() || !safe(entry)) {
                    return false;
                }
            }
            return true;
        }
        if (!element.isJsonObject()) {
            return false;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // One unknown key anywhere rejects the whole tree: {"text":"hi","color":"red"} passes,
            // {"text":"hi","bold":true} fails on bold, and {"text":1} fails because the value is a
            // number.
            if (!ALLOWED_KEYS.contains(entry.getKey()) || !safe(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the players in {@code skip} may be left out of a {@code tellraw}: true when there
     * is no one to skip, when the version is unknown or cannot be parsed, and from 1.13 on.
     */
    public static boolean canLeaveOut(String minecraftVersion, Collection<String> skip) {
        // With no one to exclude, tellraw writes no selector, so the version does not matter.
        if (skip == null || skip.isEmpty()) {
            return true;
        }
        // Example: skip ["Steve"] on "1.12.2" compares below 1.13 and yields false, on "1.20"
        // yields true; a null version or one McVersions.parses rejects also yields true.
        return minecraftVersion == null
                || !McVersions.parses(minecraftVersion)
                || McVersions.compare(minecraftVersion, QUOTED_SELECTOR_SINCE) >= 0;
    }

    /**
     * @param component a {@linkplain #isSafe(String) vetted} component
     * @param skip      players to exclude from the command
     *
     * @return the complete {@code tellraw} command
     */
    public static String tellraw(String component, Collection<String> skip) {
        // The component is appended unchanged at the end, so it must already have come through
        // checked().
        StringBuilder command = new StringBuilder("tellraw @a");
        if (skip != null && !skip.isEmpty()) {
            command.append('[');
            boolean first = true;
            for (String name : skip) {
                // A blank name would exclude nobody.
                if (name == null || name.isEmpty()) {
                    continue;
                }
                if (!first) {
                    command.append(',');
                }
                // Backslashes are doubled before quotes are escaped, so the backslash added in
                // front of a quote is not doubled again: a name Bo"b is written as name=!"Bo\"b".
                command.append("name=!\"")
                        .append(name.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append('"');
                first = false;
            }
            command.append(']');
            // Example: skip [""] leaves "tellraw @a[]" and cutting two chars gives "tellraw @a";
            // skip ["Alex","Sam"] gives tellraw @a[name=!"Alex",name=!"Sam"].
            if (first) {
                // No name was added: drop the empty selector brackets.
                command.setLength(command.length() - 2);
            }
        }
        return command.append(' ').append(component).toString();
    }

}
