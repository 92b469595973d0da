/*
 * Keeps a bounded memory of Discord messages shown in the game and builds the JSON pieces that
 * make those lines clickable. remember hands out reference numbers 1..REF_SPACE from a running
 * counter and stores each target both in byRef by number and in byId by Discord id. A target
 * counts as live while fewer than CAPACITY newer messages have followed it, and find and recent
 * return live targets only. The static helpers clean and shorten external text, split a line into
 * author and text, and attach suggest_command clicks and hover hints under both the older and the
 * newer JSON field names.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.model.rest.ReplyInfoTO;
import eu.mc.sync.platform.FormatCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Answering Discord messages in the game.
 * <p>
 * Each remembered Discord message gets a short reference number. A click on
 * the line fills {@code /mcsync reply <n> } onto the command line; what is
 * typed after that is meant as a reply to the referenced message.
 * <p>
 * The memory is server-local, bounded ({@value #CAPACITY} entries — the
 * oldest drop out) and not persisted.
 */
public final class DiscordReplies {

    /** How many Discord messages are remembered and stay clickable. */
    public static final int CAPACITY = 500;
    /** The references run from 1 to this. */
    public static final int REF_SPACE = 1000;
    /** Longest excerpt the memory keeps per message. */
    static final int EXCERPT = 60;
    /** Longest author name the memory keeps per message. */
    static final int MAX_AUTHOR = 40;
    /** The command that answers a Discord message. */
    public static final String COMMAND = "/mcsync reply";
    /** Translation key of the hover hint. */
    public static final String HOVER_KEY = "mcsync.reply.hover";
    /** Hover hint text, also the fallback of the translation key. */
    public static final String HOVER_TEXT = "Click to reply";
    /** Shortest time between two answers of one player. */
    public static final long MIN_INTERVAL_MILLIS = 1000L;

    /** One remembered Discord message — the target of a click. */
    public static final class Target {

        private final int ref;
        /**
         * Counter value at the time the target was remembered; compared with the counter to decide
         * liveness, and with overflow to find the target that just dropped out.
         */
        private final long seq;
        private final String discordId;
        private final String author;
        private final String excerpt;

        Target(int ref, long seq, String discordId, String author, String excerpt) {
            this.ref = ref;
            this.seq = seq;
            this.discordId = discordId;
            this.author = author;
            this.excerpt = excerpt;
        }

        /** @return the short number used in the in-game reference */
        public int getRef() {
            return ref;
        }

        /** @return id of the Discord message that gets answered */
        public String getDiscordId() {
            return discordId;
        }

        /** @return who wrote the message, or {@code null} when unknown */
        public String getAuthor() {
            return author;
        }

        /** @return a short, cleaned excerpt of the message (may be empty) */
        public String getExcerpt() {
            return excerpt;
        }

        /** @return one-line description of the target */
        public String describe() {
            String who = author == null ? "Discord" : author;
            // Example: a null author with excerpt "hi" gives "↪ Discord: hi"; an empty excerpt
            // drops the colon part.
            return excerpt == null || excerpt.isEmpty()
                    ? "\u21aa " + who
                    : "\u21aa " + who + ": " + excerpt;
        }
    }

    /**
     * Last answer time per lower-cased player name, read and written by allowAnswer.
     */
    private final Map<String, Long> lastAnswer = new HashMap<>();
    /**
     * Indexed by reference number, and slot 0 is never used. A slot keeps its target until the
     * counter comes round again REF_SPACE messages later, so targets older than CAPACITY can stay
     * here and are filtered out by isLive.
     */
    private final Target[] byRef = new Target[REF_SPACE + 1];
    /**
     * Maps a Discord id to its current target; an entry is removed when its slot is reused or when
     * it drops out of the capacity window.
     */
    private final Map<String, Target> byId = new HashMap<>();
    /**
     * Only grows: each new message increments it, and its reference is derived from it modulo
     * REF_SPACE.
     */
    private long counter;

    /** Starts the counter at a random point. */
    public DiscordReplies() {
        // Picks a start in [0, REF_SPACE), so the first reference is start + 1 wrapped into
        // 1..REF_SPACE.
        this(ThreadLocalRandom.current().nextInt(REF_SPACE));
    }

    /** @param start where the counter starts */
    public DiscordReplies(int start) {
        // A start outside [0, REF_SPACE) throws IllegalArgumentException.
        if (start < 0 || start >= REF_SPACE) {
            throw new IllegalArgumentException("start must be in [0, " + REF_SPACE + "): " + start);
        }
        counter = start;
    }

    /**
     * Remembers a Discord message so it stays clickable. A message that is
     * still remembered keeps its number. When the references run out, the
     * oldest is reused.
     *
     * @param discordId platform id of the message
     * @param line the line as it shows in the game (author + text), may be {@code null}
     * @return the (old or new) reference, or {@code null} with a missing id
     */
    public synchronized Target remember(String discordId, String line) {
        return remember(discordId, line, null);
    }

    /**
     * Like {@link #remember(String, String)} with an author that is already
     * known.
     *
     * @param knownAuthor who wrote the message; used when present, parsed from the
     *                    line otherwise
     */
    public synchronized Target remember(String discordId, String line, String knownAuthor) {
        if (discordId == null || discordId.isEmpty()) {
            return null;
        }
        Target known = byId.get(discordId);
        // A live entry keeps its number; an expired one gets a new number, and its byId entry is
        // overwritten below.
        if (known != null && isLive(known)) {
            return known;
        }
        counter++;
        // Maps the counter onto 1..REF_SPACE: counter 1000 gives 1000, 1001 gives 1, and 1002
        // gives 2.
        int ref = (int) ((counter - 1) % REF_SPACE) + 1;
        // Did we reuse the reference of an old message?
        Target old = byRef[ref];
        if (old != null) {
            // Removing the old id keeps byId from pointing at a target whose slot now belongs to
            // another message.
            byId.remove(old.discordId, old);
        }
        String[] parts = authorAndText(line);
        // A nonblank known author wins and is shortened to MAX_AUTHOR characters; otherwise the
        // author parsed from the line is used, which may be null.
        String who = knownAuthor != null && !knownAuthor.trim().isEmpty() ? clean(knownAuthor, MAX_AUTHOR) : parts[0];
        Target target = new Target(ref, counter, discordId, who, excerpt(parts[1]));
        byRef[ref] = target;
        byId.put(discordId, target);
        // The message that just dropped out of the capacity can no longer be found by id.
        long overflow = counter - CAPACITY;
        if (overflow > 0) {
            // overflow is the sequence number that just left the window: with counter 1600 it is
            // 1100, in slot (1099 % 1000) + 1 = 100. The seq check removes only the target with
            // exactly that number.
            int refIndex = (int) ((overflow - 1) % REF_SPACE) + 1;
            Target gone = byRef[refIndex];
            if (gone != null && gone.seq == overflow) {
                byId.remove(gone.discordId);
            }
        }
        return target;
    }

    /** @return the remembered message for a reference, or {@code null} */
    public synchronized Target find(int ref) {
        // Numbers outside 1..REF_SPACE return null without touching the array.
        if (ref < 1 || ref > REF_SPACE) {
            return null;
        }
        Target target = byRef[ref];
        // A slot may still hold a target more than CAPACITY messages old; such a target is treated
        // as forgotten.
        return target != null && isLive(target) ? target : null;
    }

    /**
     * The last remembered references, newest first.
     *
     * @param limit how many numbers are returned at most
     */
    public synchronized List<Integer> recent(int limit) {
        List<Integer> refs = new ArrayList<>();
        // Walks sequence numbers down from the counter through at most CAPACITY values and stops
        // at limit; a slot counts only if its target still has that seq, which also skips numbers
        // from before the counter's start. Example: counter 1002 and limit 3 give refs 2, 1, 1000.
        for (long seq = counter; seq > 0 && seq > counter - CAPACITY && refs.size() < limit; seq--) {
            int ref = (int) ((seq - 1) % REF_SPACE) + 1;
            Target target = byRef[ref];
            if (target != null && target.seq == seq) {
                refs.add(ref);
            }
        }
        return refs;
    }

    /**
     * Touches the reply cooldown of a player.
     *
     * @param player name, case does not matter
     * @param now current time in milliseconds
     * @return {@code false} when the player may not answer yet
     */
    public synchronized boolean allowAnswer(String player, long now) {
        // Keyed case-insensitively, and all null names share one key.
        String key = player == null ? "" : player.toLowerCase(Locale.ROOT);
        Long last = lastAnswer.get(key);
        // Rejected only when the previous answer lies less than MIN_INTERVAL_MILLIS in the past;
        // if now is earlier than the stored time, the answer is allowed. Example: with last 5000,
        // now 5999 gives false and now 6000 gives true.
        if (last != null && now - last < MIN_INTERVAL_MILLIS && now >= last) {
            return false;
        }
        // Bound the registry — a changing set of players must not grow it forever.
        if (lastAnswer.size() > 256) {
            lastAnswer.clear();
        }
        lastAnswer.put(key, now);
        return true;
    }

    private boolean isLive(Target target) {
        // Live while fewer than CAPACITY newer messages were remembered: seq 100 stays live until
        // the counter reaches 600.
        return counter - target.seq < CAPACITY;
    }

    /**
     * The line that precedes the chat of Discord and names who it answers,
     * with a short cleaned excerpt, in grey and italic. {@code null} when the
     * reply names no author. §-codes from source texts are removed by
     * {@link #clean(String, int)}.
     */
    public static String contextLine(ReplyInfoTO reply) {
        if (reply == null) {
            return null;
        }
        // The author is shortened to MAX_AUTHOR and the excerpt to EXCERPT characters, each
        // counting the ellipsis.
        String author = clean(reply.getToAuthor(), MAX_AUTHOR);
        if (author == null || author.isEmpty()) {
            return null;
        }
        String excerpt = clean(reply.getToExcerpt(), EXCERPT);
        // The prefix §7§o makes the line grey and italic, and the ↪ arrow marks it as a reply.
        return "\u00a77\u00a7o\u21aa " + author + (excerpt == null || excerpt.isEmpty()
                ? "" : ": " + excerpt);
    }

    /**
     * Makes external text safe to display: §-codes and control characters are
     * removed, whitespace runs become single spaces, the result is one line.
     *
     * @param text the source text, may be {@code null}
     * @param max longest allowed length (ellipsis included)
     * @return cleaned text, {@code null} preserved
     */
    public static String clean(String text, int max) {
        if (text == null) {
            return null;
        }
        // Any section sign still left after FormatCodes.strip is dropped as well.
        String plain = FormatCodes.strip(text).replace("\u00a7", "");
        StringBuilder out = new StringBuilder(plain.length());
        boolean space = false;
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            // Control characters count as whitespace. A run of them collapses into one space,
            // which is written only before the next visible character, so leading and trailing
            // runs vanish. Example: "  a\n\tb " becomes "a b".
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                space = out.length() > 0;
                continue;
            }
            if (space) {
                out.append(' ');
                space = false;
            }
            out.append(c);
        }
        String result = out.toString();
        if (result.length() > max) {
            // Keeps max - 1 characters to make room for the ellipsis, and steps back one more when
            // the cut would split a surrogate pair; with max 60, a 70-character text becomes at
            // most 59 characters plus "…".
            int end = max - 1;
            if (end > 0 && Character.isHighSurrogate(result.charAt(end - 1))) {
                end--;
            }
            result = result.substring(0, end).trim() + "\u2026";
        }
        return result;
    }

    /**
     * Splits a chat line into author and text. A short leading
     * {@code [label] } is skipped; the author is what stands before the first
     * {@code ": "}, without enclosing angle brackets.
     *
     * @return index 0 is the author (or {@code null}), index 1 the text
     */
    static String[] authorAndText(String line) {
        // Integer.MAX_VALUE as max means no shortening here; remember shortens the parts later
        // through excerpt.
        String plain = clean(line, Integer.MAX_VALUE);
        if (plain == null) {
            return new String[]{null, ""};
        }
        String rest = plain;
        if (rest.startsWith("[")) {
            int close = rest.indexOf("] ");
            // A bracketed label that closes within the first 24 characters is skipped: "[Discord]
            // <Alex>: hi" continues as "<Alex>: hi".
            if (close > 0 && close <= 24) {
                rest = rest.substring(close + 2).trim();
            }
        }
        int colon = rest.indexOf(": ");
        // The separator must start at index 1..MAX_AUTHOR: "<Alex>: hi" splits into "Alex" and
        // "hi", while a line without ": " has no author and keeps its whole text.
        if (colon > 0 && colon <= MAX_AUTHOR) {
            String author = rest.substring(0, colon).trim();
            // The brackets are removed only when something stands between them, so "<>" stays as
            // is.
            if (author.startsWith("<") && author.endsWith(">") && author.length() > 2) {
                author = author.substring(1, author.length() - 1);
            }
            return new String[]{author.isEmpty() ? null : author, rest.substring(colon + 2).trim()};
        }
        return new String[]{null, rest};
    }

    /** The displayable, shortened text. */
    static String excerpt(String text) {
        // Null becomes an empty excerpt, never null.
        return text == null ? "" : clean(text, EXCERPT);
    }

    /** The command text that fills the command line: {@code /mcsync reply 12 }. */
    public static String suggestion(int ref) {
        // The trailing space leaves the cursor after the number, for example "/mcsync reply 12 ".
        return COMMAND + " " + ref + " ";
    }

    /**
     * Whether clients of this Minecraft version get the translatable hover
     * hint ({@value #HOVER_KEY} with fallback) instead of plain text.
     */
    public static boolean translatableHover(String minecraftVersion) {
        // A version that McVersions cannot parse gets the plain hover text.
        return minecraftVersion != null
                && McVersions.parses(minecraftVersion)
                && McVersions.compare(minecraftVersion, FALLBACK_SINCE) >= 0;
    }

    /** First Minecraft version that gets the translatable hover hint. */
    private static final String FALLBACK_SINCE = "1.19.4";

    /**
     * HTML escaping is off, so characters such as < and > in chat text are written as they are
     * instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Builds a JSON chat component of the line with the reply click and hover.
     *
     * @param line the plain line
     * @param target which Discord message the click answers
     * @param modern whether the hover hint is translatable
     * @return the JSON component
     */
    public static String lineComponent(String line, Target target, boolean modern) {
        JsonObject root = new JsonObject();
        // A null line becomes an empty text component.
        root.addProperty("text", line == null ? "" : line);
        addClick(root, target, modern);
        return GSON.toJson(root);
    }

    /**
     * Attaches the reply click and hover to an already checked JSON component.
     *
     * @param checkedComponent checked JSON component, may be {@code null}
     * @return the component with click, the component untouched when it or the
     *         target is {@code null}, or {@code null} when it is no JSON object
     */
    public static String clickable(String checkedComponent, Target target, boolean modern) {
        if (checkedComponent == null || target == null) {
            return checkedComponent;
        }
        try {
            // A parse failure or a non-object (such as an array or a string) returns null, and the
            // dispatcher then keeps the component without a click.
            JsonElement parsed = new JsonParser().parse(checkedComponent);
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject root = parsed.getAsJsonObject();
            // Any click or hover fields the component already had are overwritten.
            addClick(root, target, modern);
            return GSON.toJson(root);
        } catch (RuntimeException notJson) {
            // Not parseable as JSON.
            return null;
        }
    }

    /** Attaches the reply click and hover to a component. */
    static void addClick(JsonObject component, Target target, boolean modern) {
        // Example: ref 12 suggests "/mcsync reply 12 ".
        String command = suggestion(target.getRef());
        // Both the older and the newer field notations are set.
        JsonObject legacyClick = new JsonObject();
        legacyClick.addProperty("action", "suggest_command");
        legacyClick.addProperty("value", command);
        JsonObject click = new JsonObject();
        click.addProperty("action", "suggest_command");
        click.addProperty("command", command);
        component.add("clickEvent", legacyClick);
        component.add("click_event", click);
        JsonObject legacyHover = new JsonObject();
        legacyHover.addProperty("action", "show_text");
        // Each field gets its own hover object from a separate hoverText call.
        legacyHover.add("value", hoverText(target, modern));
        legacyHover.add("contents", hoverText(target, modern));
        JsonObject hover = new JsonObject();
        hover.addProperty("action", "show_text");
        hover.add("value", hoverText(target, modern));
        component.add("hoverEvent", legacyHover);
        component.add("hover_event", hover);
    }

    /**
     * The hover text: the hint (translatable or plain) plus a grey line
     * describing the target.
     */
    static JsonObject hoverText(Target reply, boolean modern) {
        JsonObject prompt = new JsonObject();
        // Modern clients get the translation key with HOVER_TEXT as its fallback; older ones get
        // plain text.
        if (modern) {
            prompt.addProperty("translate", HOVER_KEY);
            prompt.addProperty("fallback", HOVER_TEXT);
        } else {
            prompt.addProperty("text", HOVER_TEXT);
        }
        JsonObject newline = new JsonObject();
        newline.addProperty("text", "\n");
        JsonObject detail = new JsonObject();
        detail.addProperty("text", reply.describe());
        detail.addProperty("color", "gray");
        JsonArray extra = new JsonArray();
        extra.add(prompt);
        extra.add(newline);
        extra.add(detail);
        JsonObject root = new JsonObject();
        // The empty root text carries an extra array of the hint, a newline, and the grey target
        // description.
        root.addProperty("text", "");
        root.add("extra", extra);
        return root;
    }

    /**
     * JSON object for the rich chat payload: reference number, author when
     * known, and excerpt.
     *
     * @param target the clickable message, or {@code null}
     * @return JSON object, or {@code null} without a target
     */
    public static String richReply(Target target) {
        if (target == null) {
            return null;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ref", target.getRef());
        // The author is left out when unknown, while the excerpt is always present; ref 12 with a
        // null author and excerpt "hi" gives {"ref":12,"excerpt":"hi"}.
        if (target.getAuthor() != null) {
            reply.addProperty("author", target.getAuthor());
        }
        reply.addProperty("excerpt", target.getExcerpt() == null ? "" : target.getExcerpt());
        return GSON.toJson(reply);
    }
}
