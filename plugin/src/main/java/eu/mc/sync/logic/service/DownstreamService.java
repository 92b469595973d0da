/*
 * Pulls Discord messages into the game: start opens the message stream and hands fetchOnce to a
 * SchedulerService, which waits whatever each call returns before running it again. A connected
 * stream gets its backlog broadcast once per connection, and a disconnected one is polled
 * directly.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

public class DownstreamService {

    static final int STREAM_IDLE_CHECK_SECONDS = 15;

    /** Sentinel meaning "no stream connection has been caught up yet". */
    private static final long NOTHING_CAUGHT_UP = -1L;

    private final PlatformAdapter platform;
    private final DiscordApi      api;
    private final SchedulerService scheduler;

    /**
     * Connect-count of the live stream whose backlog was already broadcast, or
     * {@link #NOTHING_CAUGHT_UP} if no stream is caught up. Touched only on the
     * single scheduler thread, so it needs no synchronisation.
     */
    private long caughtUpForConnection = NOTHING_CAUGHT_UP;

    public DownstreamService(PlatformAdapter platform, DiscordApi api) {
        this.platform  = platform;
        this.api       = api;
        this.scheduler = new SchedulerService(platform);
    }

    public void start() {
        // The stream is opened before the first fetch, which the scheduler runs at once with zero
        // delay.
        api.startMessageStream();
        scheduler.startMessageFetching(new SchedulerService.SelfSchedulingTask() {
            @Override
            public int runAndSuggestDelaySeconds() {
                return fetchOnce();
            }
        });
    }

    public void shutdown() {
        // Polling is aborted before the scheduler is shut down, since that shutdown waits for an
        // in-flight fetch to end.
        api.abortPolling();
        scheduler.shutdown();
        api.shutdown();
    }

    /** Deadline-aware shutdown. */
    public void shutdown(Deadline deadline) {
        api.abortPolling();
        scheduler.shutdown(deadline);
        api.shutdown(deadline);
    }

    int fetchOnce() {
        // No usable token: never touch Discord, just back off on the idle
        // cadence until a real token is entered.
        if (!ApiToken.isConfigured(platform.getApiToken())) {
            caughtUpForConnection = NOTHING_CAUGHT_UP;
            return STREAM_IDLE_CHECK_SECONDS;
        }

        if (api.isMessageStreamConnected()) {
            // Live: catch up on the backlog exactly once per connection, then idle.
            long connection = api.messageStreamConnectCount();
            // Example: with connect count 3 and marker -1, the backlog is broadcast and 3 is
            // stored, and later runs see 3 and skip. A reconnect reporting 4 differs, so the
            // backlog is broadcast again.
            if (caughtUpForConnection != connection) {
                api.broadcastMessagesFromDiscord();
                caughtUpForConnection = connection;
            }
            return STREAM_IDLE_CHECK_SECONDS;
        }

        // Stream down: reset, so the broadcast above fires again once a
        // connection is live.
        caughtUpForConnection = NOTHING_CAUGHT_UP;
        // The poll's return value becomes the next delay, and the scheduler raises values below 1
        // to 1 second.
        return api.awaitMessagesFromDiscord();
    }
}
