/*
 * Keeps every client's emoji list current from a single poll loop. start() leases a thread on the
 * shared timer and wraps it in a CoalescingTimer whose task runs refresh() and feeds the returned
 * delay back into schedule(), so each poll plans the next; stop() cancels both and start() may
 * then build fresh ones. refresh() picks the next delay from the answer: the normal interval after
 * success or 304, backoff after failures, a long wait after 404, and a short recheck while the
 * registry or token is missing. The etag field is shared between the timer thread and
 * tokenChanged() callers.
 */
package eu.mc.sync.logic.services.message;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.CoalescingTimer;
import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCall;
import eu.mc.sync.rest.service.ApiEndpoints;
import eu.mc.sync.rest.service.ApiErrorState;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Polls the bot for the emoji list and forwards a changed list to every connected client that
 * wants it.
 *
 * <p>One poll answers for everybody. The poll runs on a lease of the shared timer.
 */
public final class EmojiRefresher {

    /** Delay before the first poll. */
    static final long FIRST_DELAY_MILLIS = 5_000L;

    /** Time between polls once an answer is in hand. */
    static final long REFRESH_MILLIS = 10 * 60_000L;

    /** The first retry, and the floor the backoff falls back to. */
    static final long FIRST_RETRY_MILLIS = 30_000L;

    /**
     * Recheck interval while there is no client registry, no configured token, or the token was
     * rejected.
     */
    static final long WAIT_MILLIS = 60_000L;

    /** Retry interval after the bot answered that it has no emoji list (HTTP 404). */
    static final long NOT_FOUND_RETRY_MILLIS = 6L * 60L * 60_000L;

    /** How long after a new API token the next poll starts. */
    static final long AFTER_TOKEN_MILLIS = 2_000L;

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Source source;
    /**
     * Built from the first-retry delay and the refresh interval; reset() after every answer that
     * needs no retry, nextDelayMillis() after every failure.
     */
    private final BackoffPolicy retries = new BackoffPolicy(FIRST_RETRY_MILLIS, REFRESH_MILLIS);

    /**
     * Non-null exactly while started; ticker and timer are set and cleared together under this
     * object's lock.
     */
    private SharedTimer.Lease ticker;
    private CoalescingTimer timer;

    /** The validator of the list already handled, so an unchanged one costs nothing but the trip. */
    private volatile String etag;

    /** Counts tokenChanged() calls; guarded by this object's lock. */
    private int tokenGeneration;

    /**
     * @param platform the platform bridge
     * @param errorState the shared API error state
     */
    public EmojiRefresher(PlatformAdapter platform, ApiErrorState errorState) {
        // Production wiring: the source makes a real API call through ApiCall, sharing errorState
        // with this refresher.
        this(platform, errorState, new ApiSource(new ApiCall(platform, errorState)));
    }

    /**
     * @param platform the platform bridge
     * @param errorState the shared API error state
     * @param source where the lists come from; a test puts a fixed answer here
     */
    EmojiRefresher(PlatformAdapter platform, ApiErrorState errorState, Source source) {
        this.platform = platform;
        this.errorState = errorState;
        this.source = source;
    }

    /**
     * Starts polling; does nothing when already started. May be called again after
     * {@link #stop()}.
     */
    public synchronized void start() {
        // A second start() returns here, so only one lease and one timer exist at a time.
        if (ticker != null) {
            return;
        }
        // Captured in a final local so the scheduler keeps using the lease it was created with,
        // even after stop() nulls the field.
        final SharedTimer.Lease lease = SharedTimer.acquire("emojis");
        ticker = lease;
        timer = new CoalescingTimer(new CoalescingTimer.Scheduler() {
            @Override
            public Future<?> schedule(Runnable run, long amount, TimeUnit unit) {
                Future<?> planned = lease.scheduleWork(run, amount, unit);
                if (planned == null) {
                    // A null from scheduleWork becomes RejectedExecutionException, which
                    // schedule() catches, so a poll planned after the lease closed ends quietly.
                    throw new RejectedExecutionException("stopped");
                }
                return planned;
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Each run polls once and immediately plans the next run with the returned delay.
                schedule(refresh());
            }
        });
        // The chain only begins with this call; without it refresh() would never run.
        schedule(FIRST_DELAY_MILLIS);
    }

    /**
     * Stops polling and releases the timer lease.
     */
    public synchronized void stop() {
        if (ticker != null) {
            // Cancel before closing the lease, then clear both fields so schedule() sees a null
            // timer and start() can run again.
            timer.cancel();
            ticker.close();
            ticker = null;
            timer = null;
        }
    }

    /**
     * Called when a token is entered: forgets the validator and polls shortly.
     */
    public void tokenChanged() {
        // Clearing the validator makes the next fetch carry no If-None-Match, so the list is
        // fetched in full under the new token.
        synchronized (this) {
            tokenGeneration++;
            etag = null;
        }
        // Before start() or after stop() the timer is null and this plans nothing.
        schedule(AFTER_TOKEN_MILLIS);
    }

    /** Asks for the next poll within the delay; a negative delay or a stopped refresher does nothing. */
    private synchronized void schedule(long afterMillis) {
        // Synchronized with start() and stop(), so timer cannot be nulled between this check and
        // the call below.
        if (timer == null || afterMillis < 0) {
            return;
        }
        try {
            timer.runWithin(afterMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException shuttingDown) {
            // The lease was closed; nothing left to schedule.
        }
    }

    /**
     * @return one poll; how long the caller should wait before asking again
     */
    long refresh() {
        try {
            ClientMods clients = platform.clientMods();
            if (clients == null) {
                return WAIT_MILLIS;
            }
            // After a 401 below calls markAuthenticationFailed, later polls stop here while
            // errorState.isRejected() reports true.
            if (!ApiToken.isConfigured(platform.getApiToken())
                    || errorState.isRejected()) {
                return WAIT_MILLIS;
            }

            int generation;
            synchronized (this) {
                generation = tokenGeneration;
            }
            ApiCall.Answer answer;
            try {
                // Sends the stored validator so an unchanged list costs only a 304; null asks for
                // the full list.
                answer = source.fetch(etag);
            } catch (IOException failed) {
                platform.logDebug("Could not fetch the emoji list: " + failed);
                return retries.nextDelayMillis();
            }

            // Unchanged list: clients already hold it, so nothing is forwarded and the next poll
            // waits the normal interval.
            if (answer.isNotModified()) {
                // The list is unchanged.
                retries.reset();
                return REFRESH_MILLIS;
            }
            if (answer.status() == 404) {
                // The bot does not offer the endpoint; ask again much later.
                retries.reset();
                platform.logDebug("The bot does not offer an emoji list (HTTP 404); asking again in six hours.");
                // Six hours, with the backoff reset so a later failure starts again from the first
                // retry.
                return NOT_FOUND_RETRY_MILLIS;
            }
            if (answer.status() == 401) {
                // The token was refused.
                errorState.markAuthenticationFailed();
                // No backoff step here; the next poll is caught by the isRejected() test above.
                return REFRESH_MILLIS;
            }
            if (!answer.isSuccess()) {
                platform.logDebug("Emoji list: HTTP " + answer.status() + ".");
                return retries.nextDelayMillis();
            }

            // parse() returns null only when there is no emojis array; a list whose entries were
            // all unusable arrives here as an empty list and is forwarded.
            EmojiList list = EmojiList.parse(answer.body(), answer.etag());
            if (list == null) {
                platform.logDebug("Emoji list: an answer that is no list.");
                return retries.nextDelayMillis();
            }
            retries.reset();
            // The stored validator comes from the parsed list, so it changes only after a body was
            // accepted under the token that is still current.
            synchronized (this) {
                if (generation == tokenGeneration) {
                    etag = list.etag();
                }
            }
            take(clients, list);
            return REFRESH_MILLIS;
        } catch (RuntimeException unexpected) {
            // Keep polling after an unexpected failure.
            platform.logDebug("Emoji list refresh failed: " + unexpected);
            // Any runtime failure still returns a delay, so the timer chain set up in start() is
            // never broken by an exception.
            return retries.nextDelayMillis();
        }
    }

    /** Swaps the list into the registry and forwards it to whoever needs it. */
    private void take(ClientMods clients, EmojiList list) {
        EmojiList before = clients.emojis();
        // The registry always receives the newest list, even when its bytes match, so it holds the
        // latest etag.
        clients.setEmojis(list);
        if (list.sameAs(before)) {
            return;
        }
        platform.logDebug("Emoji list: " + list.count() + " emojis.");
        // Only clients returned by emojiClients() are sent the list; all of them get the same
        // payload array.
        List<ClientMod> wanting = clients.emojiClients();
        for (ClientMod client : wanting) {
            try {
                platform.sendEmojis(client.getPlayer(), list.payload());
            } catch (RuntimeException couldNotReach) {
                // A player who cannot be reached misses one refresh, not whoever follows.
                platform.logDebug("Emoji list to " + client.getName()
                        + " failed: " + couldNotReach);
            }
        }
    }

    /**
     * Where a list comes from — one method, so that a test does not need a network.
     */
    interface Source {

        /**
         * @param ifNoneMatch the validator of the list already held, or {@code null}
         *
         * @return the answer, as-is; an HTTP error status is not an exception
         * @throws IOException when the request fails
         */
        ApiCall.Answer fetch(String ifNoneMatch) throws IOException;
    }

    /**
     * The default: a {@code GET} against the emoji endpoint.
     */
    private static final class ApiSource implements Source {

        private final ApiCall api;

        ApiSource(ApiCall api) {
            this.api = api;
        }

        @Override
        public ApiCall.Answer fetch(String ifNoneMatch) throws IOException {
            return api.get(ApiEndpoints.EMOJIS, 0, ifNoneMatch);
        }
    }
}
