/*
 * Fetches the server's Discord invite from the API and turns it into chat lines or a clickable
 * tellraw command. fetch hands each request to one background worker, which calls fetchNow.
 * fetchNow returns the cached answer while it is fresh and belongs to the current forget
 * generation; otherwise it asks the API and caches whatever comes back, success or not. forget
 * only bumps a counter, so it never waits on a running fetch. lines and tellraw are static and
 * work on any Invite the caller holds.
 */
package eu.mc.sync.logic.services.invite;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCall;
import eu.mc.sync.rest.service.ApiEndpoints;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Fetches the Discord invite link and its text from the API. All of it is best effort: an
 * unconfigured token or an API miss is not an error, the player then gets the notice that
 * there is no link. */
public final class DiscordInvite {

    /** How long an answer is good for; a failed fetch is kept for a shorter time. */
    static final long KEEP_MILLIS = 10 * 60_000L;
    /**
     * An answered fetch is kept for 600000 ms and a failed one for 60000 ms, so a failure is
     * retried ten times sooner.
     */
    static final long KEEP_FAILURE_MILLIS = 60_000L;

    public static final String NOT_SET_UP = "§9[MC-Sync] §7There is no Discord link set up on this server.";

    /** One answer from the API. */
    public static final class Invite {
        /**
         * One shared result for every no-link case; its null url makes isEnabled false, so lines
         * prints the not-set-up notice.
         */
        private static final Invite NONE = new Invite(null, null);

        private final String url;
        private final String text;

        private Invite(String url, String text) {
            this.url = url;
            this.text = text;
        }

        public boolean isEnabled() {
            return url != null;
        }

        public String url() {
            return url;
        }

        /** The sentence around the link, null to use the default. */
        public String text() {
            return text;
        }
    }

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final ApiCall api;
    private final LongSupplier clock;

    /**
     * kept, keptUntil and keptFor are read and written only inside synchronized fetchNow; keptFor
     * holds the forget generation the answer was fetched under.
     */
    private Invite kept;
    private long keptUntil;

    /* A change of configuration keeps a fetch that already started out of the cache. */
    private final AtomicLong forgotten = new AtomicLong();
    private long keptFor;

    public DiscordInvite(PlatformAdapter platform, ApiErrorState errorState) {
        this(platform, errorState, new ApiCall(platform, errorState), System::currentTimeMillis);
    }

    DiscordInvite(PlatformAdapter platform, ApiErrorState errorState, ApiCall api, LongSupplier clock) {
        this.platform = platform;
        this.errorState = errorState;
        this.api = api;
        this.clock = clock;
    }

    /** The invite, from the cache, or fetched and handed over; never null. Runs off the
     * calling thread; a full queue drops the request. */
    public void fetch(Consumer<Invite> done) {
        // The callback runs on the worker thread, not the caller's. With the one thread busy and
        // 32 tasks queued, execute throws and that request's callback is never called.
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    done.accept(fetchNow());
                }
            });
        } catch (RejectedExecutionException e) {
            platform.logDebug("/discord: too many requests waiting, one dropped.");
        }
    }

    /** One worker with a bounded queue. */
    static final int QUEUE = 32;
    /**
     * A field initializer, so every instance gets its own worker before the constructor body runs.
     */
    private final ThreadPoolExecutor worker = worker();

    private static ThreadPoolExecutor worker() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(QUEUE), DaemonThreads.factory("discord-invite"));
        // The single thread ends after 30 idle seconds, so an unused instance holds no thread; the
        // next execute starts a new one.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Takes back everything said up to now, so the next /discord asks again instead of
     * printing the old link. */
    public void forget() {
        // A fetch that is already running read the old generation, so the answer it stores carries
        // a stale keptFor and the next fetchNow asks again.
        forgotten.incrementAndGet();
    }

    /**
     * synchronized so that the cache check and the cache write of two calls cannot interleave; a
     * second caller waits and then usually finds the fresh entry.
     */
    synchronized Invite fetchNow() {
        long now = clock.getAsLong();
        // Read once, before the request, so a forget during the request leaves this answer marked
        // with the older generation.
        long generation = forgotten.get();
        // Example: an answer at now=1000 is kept until 601000. A call at 600999 with no forget in
        // between gets it back, and a call at 601000 asks again.
        if (kept != null && keptFor == generation && now < keptUntil) {
            return kept;
        }
        Invite invite;
        boolean answered;
        // With no token, or a token the API has rejected, no request is made and NONE is cached
        // for the short failure time.
        if (!ApiToken.isConfigured(platform.getApiToken()) || errorState.isRejected()) {
            invite = Invite.NONE;
            answered = false;
        } else {
            try {
                ApiCall.Answer answer = api.get(ApiEndpoints.DISCORD_INVITE, 0);
                invite = parse(answer.status(), answer.body());
                // A non-2xx answer parses to NONE and counts as unanswered, so it is kept for only
                // one minute.
                answered = answer.isSuccess();
            } catch (Exception e) {
                platform.logDebug("Could not fetch the Discord invite: " + e);
                invite = Invite.NONE;
                answered = false;
            }
        }
        // Failures are cached too, so repeated requests during an outage reach the API at most
        // once a minute.
        kept = invite;
        keptFor = generation;
        keptUntil = now + (answered ? KEEP_MILLIS : KEEP_FAILURE_MILLIS);
        return invite;
    }

    static Invite parse(int status, String body) {
        // Any status outside 200-299 gives NONE without reading the body.
        if (status < 200 || status >= 300) return Invite.NONE;
        JsonObject json = JsonUtils.parseObject(body);
        if (!JsonUtils.flag(json, "enabled", false)) return Invite.NONE;
        String url = JsonUtils.text(json, "url");
        if (url == null || url.contains(" ")) return Invite.NONE;
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        if (!lowerUrl.startsWith("https://") && !lowerUrl.startsWith("http://")) return Invite.NONE;
        return new Invite(url, JsonUtils.text(json, "text"));
    }

    /** The invite as plain lines. */
    public static List<String> lines(Invite invite) {
        List<String> lines = new ArrayList<String>();
        // A null invite is handled like a disabled one.
        if (invite == null || !invite.isEnabled()) {
            lines.add(NOT_SET_UP);
            return lines;
        }
        // The default sentence already contains the url, so the extra url line below is skipped
        // for it.
        String text = invite.text() == null ? "Join us on Discord: " + invite.url() : invite.text();
        // Each line of the text, split on LF or CRLF, becomes its own chat line with the same
        // prefix.
        for (String line : text.split("\\r?\\n")) {
            lines.add("§7" + line);
        }
        // Text that never mentions the url gets the url added as a last line of its own.
        if (!text.contains(invite.url())) {
            lines.add("§b" + invite.url());
        }
        return lines;
    }

    /** A tellraw command for one in-game player: the sentence in gray with the link in aqua
     * underlined, the link clickable on both click event forms. */
    public static String tellraw(String player, Invite invite) {
        // Expects an enabled invite, because the url is passed to contains and indexOf and must
        // not be null.
        JsonArray parts = new JsonArray();
        // The empty string heads the array, so each part after it carries only its own style.
        parts.add(new JsonPrimitive(""));
        String text = invite.text() == null ? "Join us on Discord: " + invite.url() : invite.text();
        if (!text.contains(invite.url())) {
            text = text + "\n" + invite.url();
        }
        int last = 0;
        int at;
        // Every occurrence of the url becomes a link part, with plain parts between them. Example:
        // text "Join X now" with url X gives "", plain "Join ", link X, plain " now".
        while ((at = text.indexOf(invite.url(), last)) >= 0) {
            parts.add(plain(text.substring(last, at)));
            parts.add(link(invite.url()));
            last = at + invite.url().length();
        }
        // The rest after the last url is always added, even when it is empty.
        parts.add(plain(text.substring(last)));
        return "tellraw " + player + " " + parts;
    }

    private static JsonObject plain(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        part.addProperty("color", "gray");
        return part;
    }

    private static JsonObject link(String url) {
        // The same url goes into two click event objects: one under clickEvent with the key value,
        // and one under click_event with the key url.
        JsonObject legacy = new JsonObject();
        legacy.addProperty("action", "open_url");
        legacy.addProperty("value", url);
        JsonObject current = new JsonObject();
        current.addProperty("action", "open_url");
        current.addProperty("url", url);
        JsonObject part = new JsonObject();
        part.addProperty("text", url);
        part.addProperty("color", "aqua");
        part.addProperty("underlined", true);
        part.add("clickEvent", legacy);
        part.add("click_event", current);
        return part;
    }
}
