/*
 * Polls the message endpoint, either for an immediate answer or as a long poll, and hands each
 * received message to the dispatcher in creation order. fetchDiscordMessages opens the connection
 * and registers it in inFlight so that abort can disconnect it from another thread.
 * processMessageResponse turns the status and headers into a Fetch, and broadcast delivers that
 * Fetch and returns the seconds until the next poll. Failures grow a backoff pause that lasts
 * across polls and a success resets it, while a long poll the API ignores turns long polling off
 * through ApiCapabilities. Once abort has run, every later fetch returns an empty result.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.logic.services.scene.SceneRequests;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Retrieves and broadcasts messages from Discord.
 *
 * <p>The service reads authentication failures through {@link ApiErrorState} and ignores stale
 * responses after shutdown has aborted polling.</p>
 */
public class MessageService {

    /**
     * Pause in seconds for a Fetch with nothing polled, and the lower bound of the pause after an
     * exception.
     */
    public static final int DEFAULT_POLL_SECONDS = 5;

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final Runnable onPendingCommands;
    private final ApiOutage outage;
    static final long FIRST_FAILURE_PAUSE_MS = 5000L;

    /** Upper bound of the pause between failed polls. */
    static final long MAX_FAILURE_PAUSE_MS = 60000L;
    /**
     * Accessed only inside synchronized blocks on the policy itself, so concurrent polls advance
     * and reset it one at a time.
     */
    private final BackoffPolicy failures = new BackoffPolicy(FIRST_FAILURE_PAUSE_MS, MAX_FAILURE_PAUSE_MS);
    /**
     * The most recently opened connection; it is never cleared, so abort may disconnect one that
     * already finished.
     */
    private volatile HttpURLConnection inFlight;
    /**
     * Set once by abort and never cleared, so polling cannot resume after it.
     */
    private volatile boolean aborted;

    public MessageService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
                          HttpConnectionService connections, HttpResponseReader responseReader,
                          DiscordMessageDispatcher dispatcher) {
        this(platform, errorState, gson, connections, responseReader, dispatcher, IGNORE_PENDING_COMMANDS);
    }

    public MessageService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
                          HttpConnectionService connections, HttpResponseReader responseReader,
                          DiscordMessageDispatcher dispatcher, Runnable onPendingCommands) {
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        // A null handler is replaced, so broadcast can call run without a null check.
        this.onPendingCommands = onPendingCommands != null ? onPendingCommands : IGNORE_PENDING_COMMANDS;
        this.outage = new ApiOutage(platform, "fetching messages from Discord");
    }

    /**
     * Polls the API once and delivers what arrived.
     *
     * @return the next poll interval in seconds
     */
    public int broadcastMessagesFromDiscord() {
        // Wait 0 asks for an immediate answer; the result is the API's interval, or the failure
        // pause when the poll failed.
        return broadcast(fetchDiscordMessages(0));
    }

    /**
     * Long poll entry point: the API may hold the request for up to {@link #WAIT_SECONDS} seconds
     * until a message arrives. Used when {@link ApiCapabilities#allowsLongPoll()} holds, otherwise
     * falls back to the regular immediate poll.
     *
     * @return the next poll interval in seconds
     */
    public int awaitMessagesFromDiscord() {
        if (!ApiCapabilities.allowsLongPoll()) {
            return broadcastMessagesFromDiscord();
        }
        Fetch fetch = fetchDiscordMessages(WAIT_SECONDS);
        broadcast(fetch);
        // After an answer the API really waited for, the next poll comes 1 second later; otherwise
        // it uses the API's interval, which can be a failure pause.
        return fetch.waited ? AFTER_WAIT_SECONDS : fetch.pollAfterSeconds;
    }

    /** Delivers the messages oldest first and returns the interval granted by the api. */
    private int broadcast(Fetch fetch) {
        // players read the messages in chronological order
        Collections.sort(fetch.messages, OLDEST_FIRST);
        for (DiscordMessageTO message : fetch.messages) {
            try {
                dispatcher.dispatch(message);
            } catch (RuntimeException e) {
                // one broken message must not cost the others from this response
                platform.logSevere("Could not show a message from Discord", e);
            }
        }
        // the api holds queued commands for us
        if (fetch.pendingCommands > 0) {
            onPendingCommands.run();
        }
        return fetch.pollAfterSeconds;
    }

    /** How long the api may wait for a message on a long poll. */
    static final int WAIT_SECONDS = 25;

    /** Pause before the next poll after the api actually waited. */
    static final int AFTER_WAIT_SECONDS = 1;

    /** Cuts the in-flight long poll so shutdown returns immediately, the read could block otherwise. */
    public void abort() {
        // The flag is set before inFlight is read. A fetch that registers at the same moment then
        // either finds the flag or has its connection cut here.
        aborted = true;
        HttpURLConnection open = inFlight;
        if (open != null) {
            open.disconnect();
        }
    }

    /**
     * Starts a GET request to the API endpoint {@code /message} and reads the response.
     *
     * <p>The request is aborted without processing a response if {@link #abort()} was called in the
     * meantime. Authentication failure skips the request.</p>
     *
     * @param waitSeconds 0 for an immediate answer, otherwise the api waits up to that many seconds for a message
     * @return the messages received from Discord (empty in case of errors) and the interval for the next poll
     */
    private Fetch fetchDiscordMessages(int waitSeconds) {
        // An auth failure skips the request and returns an empty Fetch with the default pause.
        if (errorState.hasAuthenticationFailed()) {
            // a stale poll thread must not send with the rejected token
            return Fetch.nothing();
        }

        HttpURLConnection connection = null;
        try {
            URL url = ApiCall.toUrl(ApiEndpoints.MESSAGE);
            connection = waitSeconds > 0
                    ? connections.createLongPollConnection(url, waitSeconds)
                    : connections.createGetConnection(url);
            // Registered before the aborted check; together with abort's order, this leaves no
            // window in which a fresh connection escapes the cut.
            this.inFlight = connection;

            if (aborted) {
                // shutdown may have raced ahead of our register, enforce the cut ourselves
                connection.disconnect();
                return Fetch.nothing();
            }
            logRequestIfDevMode(url, waitSeconds);
            return processMessageResponse(connection, waitSeconds);
        } catch (Exception e) {
            // After abort, any exception, such as the one from the cut read, is swallowed without
            // counting as an outage or advancing the backoff.
            if (aborted) {
                // shutdown cut the in-flight read
                return Fetch.nothing();
            }
            if (connection != null) {
                connection.disconnect();
            }
            outage.failed(e);
            // an unreachable api gets a growing pause
            return Fetch.failed(failurePauseSeconds(DEFAULT_POLL_SECONDS));
        }
    }

    /** Checks the HttpResponse and extracts the message from the answer body. */
    private Fetch processMessageResponse(HttpURLConnection connection, int waitSeconds) throws Exception {
        ApiCall.Answer answer = ApiCall.exchange(connection, responseReader, errorState);
        int responseCode = answer.status();
        SceneRequests.observe(connection.getHeaderField("X-MCSync-Scenes"));
        int pollAfter = PollInterval.fromResponse(connection);
        int pendingCommands = pendingCommands(connection);
        // The waited flag counts only on a long poll, and only whether the header is present; its
        // value is ignored.
        boolean waited = waitSeconds > 0 && connection.getHeaderField("X-MCSync-Waited") != null;

        if (answer.isSuccess()) {
            outage.recovered();
            // A success resets the backoff, so the next failure starts again at the first pause.
            synchronized (failures) {
                failures.reset();
            }
            List<DiscordMessageTO> messages = parseMessages(answer.body());
            // Only an empty answer without the waited header disables long polling, because
            // messages explain a fast return on their own.
            noteIgnoredWait(waitSeconds, waited, messages.isEmpty());
            return new Fetch(messages, pollAfter, pendingCommands, waited);
        }

        String body = answer.body();
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 is not logged as an outage; it makes later fetches skip the request
            // altogether.
            errorState.markAuthenticationFailed();
        } else {
            outage.failed("HTTP " + responseCode, "API returned HTTP " + responseCode + (body == null || body.trim().isEmpty() ? "" : " (" + HttpResponseReader.summarize(body) + ")"));
        }
        // The API's interval is the lower bound. For example, pollAfter 5 with a backoff of 12300
        // ms gives 13 seconds.
        return Fetch.failed(failurePauseSeconds(pollAfter));
    }

    /** One poll outcome, the message batch plus the pause the api granted for the next poll. */
    private static final class Fetch {
        /**
         * Mutable, because broadcast sorts it in place.
         */
        private final List<DiscordMessageTO> messages;
        private final int pollAfterSeconds;
        private final int pendingCommands;
        private final boolean waited;

        private Fetch(List<DiscordMessageTO> messages, int pollAfterSeconds, int pendingCommands, boolean waited) {
            this.messages = messages;
            this.pollAfterSeconds = pollAfterSeconds;
            this.pendingCommands = pendingCommands;
            this.waited = waited;
        }

        /** A failed poll has nothing to deliver, only its retry pause. */
        private static Fetch failed(int pauseSeconds) {
            // A fresh mutable list each time, because broadcast sorts it in place.
            return new Fetch(new ArrayList<>(), pauseSeconds, 0, false);
        }

        /** Nothing was polled at all (auth outage, shutdown), the usual pause applies. */
        private static Fetch nothing() {
            return new Fetch(new ArrayList<>(), DEFAULT_POLL_SECONDS, 0, false);
        }
    }

    /** Repeated failures pause the next poll longer, never shorter than the suggested pause. */
    private int failurePauseSeconds(int suggestedSeconds) {
        long millis;
        synchronized (failures) {
            // Each failure advances the backoff exactly once, even when failures run concurrently.
            millis = failures.nextDelayMillis();
        }
        // ceil, so a fraction of a second is not rounded down to an immediate retry
        int seconds = (int) Math.max(1, (millis + 999) / 1000);
        return Math.max(suggestedSeconds, seconds);
    }

    /** An empty answer to a long poll that the api did not mark as waited turns long polling off. */
    private void noteIgnoredWait(int waitSeconds, boolean waited, boolean empty) {
        // A request that was not a long poll, or any answer carrying messages, leaves long polling
        // on.
        if (waitSeconds > 0 && !waited && empty) {
            ApiCapabilities.disableLongPoll();
            platform.logDebug("API ignored the long poll request, using the regular poll interval.");
        }
    }

    /** How many commands the api holds ready for us (0 if the header is missing). */
    private int pendingCommands(HttpURLConnection connection) {
        return count(connection, "X-MCSync-Pending-Commands");
    }

    /** Parses a non negative counter header, 0 when it is missing or malformed. */
    private int count(HttpURLConnection connection, String header) {
        String value = connection.getHeaderField(header);
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            // Negative values are clamped: "12" gives 12, "-3" gives 0, and "abc" gives 0 through
            // the catch.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Parses the JSON list of DiscordMessageTOs in the response. */
    private List<DiscordMessageTO> parseMessages(String body) {
        // For an empty body Gson returns null, which is replaced by an empty mutable list.
        List<DiscordMessageTO> messages = gson.fromJson(body, MESSAGE_LIST);
        return messages != null ? messages : new ArrayList<>();
    }

    /** Orders messages by creation time, oldest first; messages without one come last. */
    private static final Comparator<DiscordMessageTO> OLDEST_FIRST = new Comparator<DiscordMessageTO>() {
        @Override
        public int compare(DiscordMessageTO left, DiscordMessageTO right) {
            // A message without a creation time sorts after every message that has one.
            if (left.getCreated() == null || right.getCreated() == null) {
                return left.getCreated() == null ? (right.getCreated() == null ? 0 : 1) : -1;
            }
            return left.getCreated().compareTo(right.getCreated());
        }
    };

    /** Default when no handler for pending commands is given. */
    private static final Runnable IGNORE_PENDING_COMMANDS = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * The TypeToken keeps the generic element type, so Gson builds DiscordMessageTO objects
     * instead of maps.
     */
    private static final Type MESSAGE_LIST = new TypeToken<List<DiscordMessageTO>>() {
    }.getType();

    /** Logs GET messages request information in dev mode. */
    private void logRequestIfDevMode(URL url, int waitSeconds) {
        if (platform.getDevMode()) {
            platform.logInfo(waitSeconds > 0
                    ? "Sending GET request to: " + url + " (waiting up to " + waitSeconds + "s)"
                    : "Sending GET request to: " + url);
        }
    }

}
