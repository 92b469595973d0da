/*
 * Decides at join time whether a player must link a Discord account first, by asking the API per
 * player with a two-second timeout. check asks unless no token is set, the token was rejected or a
 * throttle window is open. decide turns a response into allow or deny, and decisions from
 * successful answers are stored per uuid. Those stored decisions are read only while a 429 window
 * is open: a fresh one is reused, and a missing or stale one allows. Any exception on the way
 * allows.
 */
package eu.mc.sync.logic.services.link;

import com.google.gson.JsonObject;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCall;
import eu.mc.sync.rest.service.ApiEndpoints;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Asks the API whether a joining player may enter the server. All of that is best effort:
 * an unconfigured token, an API miss or a failed request all let the player in. */
public final class LinkGate {

    /** Who may join before linking. */
    public static final String BYPASS_PERMISSION = "mcsync.link.bypass";

    /** How long a player waits for the decision. */
    static final int TIMEOUT_MILLIS = 2000;

    /** Answers are good this long per player. */
    static final long REMEMBER_MILLIS = 10 * 60_000L;

    /** Most players whose answers are remembered. */
    static final int REMEMBERED_PLAYERS = 1000;

    /** The status that starts a quiet window. */
    private static final int TOO_MANY_REQUESTS = 429;

    /** One decision. */
    public static final class Decision {
        /**
         * One shared allow decision; a deny is built per answer because each carries its own
         * message.
         */
        private static final Decision ALLOW = new Decision(true, null);

        private final boolean allowed;
        private final String message;

        private Decision(boolean allowed, String message) {
            this.allowed = allowed;
            this.message = message;
        }

        static Decision allow() {
            return ALLOW;
        }

        static Decision deny(String message) {
            return new Decision(false, message);
        }

        public boolean isAllowed() {
            return allowed;
        }

        /** The disconnect text, or null. */
        public String message() {
            return message;
        }
    }

    private static final class Remembered {
        final Decision decision;
        final long at;

        Remembered(Decision decision, long at) {
            this.decision = decision;
            this.at = at;
        }
    }

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final ApiCall api;
    private final LongSupplier clock;

    /** Per-player answers, bounded in insertion order so the oldest drops; every touch is
     * under the lock, and the map is never held while asking. */
    private final Map<String, Remembered> remembered = new LinkedHashMap<String, Remembered>() {
        // Runs after each put, so the first new uuid past 1000 evicts the eldest entry. Replacing
        // a uuid's value keeps its original insertion place, so a player asked again can still be
        // the first one dropped.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Remembered> eldest) {
            return size() > REMEMBERED_PLAYERS;
        }
    };

    /** Until when to answer from memory after a 429, set from the answer's retry delay. */
    private volatile long quietUntil;

    public LinkGate(PlatformAdapter platform, ApiErrorState errorState) {
        this(platform, errorState, new ApiCall(platform, errorState), System::currentTimeMillis);
    }

    LinkGate(PlatformAdapter platform, ApiErrorState errorState, ApiCall api, LongSupplier clock) {
        this.platform = platform;
        this.errorState = errorState;
        this.api = api;
        this.clock = clock;
    }

    /** The player may join when this is allowed. Never throws, and asks nothing when there
     * is no token; on every failure the player is let in. */
    public Decision check(String uuid, String name) {
        // Tested before the clock and the quiet window, so without a token nothing is asked and
        // nothing remembered is used.
        if (!ApiToken.isConfigured(platform.getApiToken()) || errorState.isRejected()) {
            return Decision.allow();
        }
        long now = clock.getAsLong();
        // Example: a 429 at now=5000 with a 3000 ms retry delay sets quietUntil to 8000. A check
        // at 7000 answers from memory, and one at 8000 asks again.
        if (now < quietUntil) {
            return lastAnswer(uuid, now);
        }
        try {
            ApiCall.Answer answer = api.get(ApiEndpoints.LINK_GATE + "?uuid=" + encode(uuid)
                    + "&name=" + encode(name), TIMEOUT_MILLIS);
            // A 429 itself is never stored; the window's length comes only from the retry delay,
            // so a delay of zero opens no window.
            if (answer.status() == TOO_MANY_REQUESTS) {
                quietUntil = now + answer.retryAfterMillis();
                platform.logDebug("Link check for " + name + " throttled by the bot.");
                return lastAnswer(uuid, now);
            }
            Decision decision = decide(answer.status(), answer.body());
            // Only answers that ApiCall reports as success are stored. A failed status still
            // allows through decide, but it leaves the earlier entry in place.
            if (answer.isSuccess()) {
                synchronized (remembered) {
                    remembered.put(uuid, new Remembered(decision, now));
                }
            }
            return decision;
        } catch (Exception e) {
            platform.logDebug("Link check for " + name + " failed, letting them in: " + e);
            return Decision.allow();
        }
    }

    /** The most recent answer for this player if it is fresh enough, allow otherwise. */
    private Decision lastAnswer(String uuid, long now) {
        synchronized (remembered) {
            Remembered last = remembered.get(uuid);
            // Example: a decision stored 599999 ms ago is reused, while one stored exactly 600000
            // ms ago allows instead.
            return last != null && now - last.at < REMEMBER_MILLIS ? last.decision : Decision.allow();
        }
    }

    /** Turns one answer into a decision; anything but a required, unlinked answer allows,
     * a missing message falls back to the standard text. */
    static Decision decide(int status, String body) {
        // Any status outside 200-299 allows, and so does a body that parses to null.
        if (status < 200 || status >= 300) return Decision.allow();
        JsonObject json = JsonUtils.parseObject(body);
        // linked defaults to true, so a deny needs required true and linked explicitly false. For
        // example, {"required":true} allows, while {"required":true,"linked":false} denies.
        if (json == null || !JsonUtils.flag(json, "required", false) || JsonUtils.flag(json, "linked", true)) {
            return Decision.allow();
        }
        String message = JsonUtils.text(json, "message");
        return Decision.deny(message != null ? message : fallback(JsonUtils.text(json, "code")));
    }

    /** The standard not-linked text when the answer carries no message of its own. */
    static String fallback(String code) {
        // Example: code AB12 makes the second line "Run /link code:AB12 in the server's Discord,
        // then join again."; with no code it names plain /link.
        String link = code == null ? "/link" : "/link code:" + code;
        return "You need to link your Discord account to join this server.\n"
                + "Run " + link + " in the server's Discord, then join again.";
    }

    /** Encodes one query value; null becomes empty. */
    private static String encode(String value) throws UnsupportedEncodingException {
        // Every Java platform must support UTF-8, so the declared exception does not occur here; a
        // null uuid or name is sent as an empty value.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
