/*
 * Delivers lists of interactions to the message endpoint as JSON POST requests and reports one
 * SendOutcome per batch. The public send first trims over-long fields. It then hands the list to
 * sendInPieces, which works through a deque of index ranges: send writes each range and
 * handleResponse maps the HTTP status, where a null result makes the range split in halves. An
 * unfinished batch is parked in progress under its batch id, so a caller resumes it by resending
 * the same list under the same id. quietUntil, throttled and refusedSince are shared state that
 * callers read back through retryAfterMillis, lastSendThrottled and refusedSince.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.scene.SceneRequests;
import eu.mc.sync.platform.PlatformAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Sends collected interactions to the Discord API.
 */
public class InteractionBatchService {

    /** Request payload size in bytes above which the body may be gzip-compressed. */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;
    /**
     * cut counts both limits in UTF-16 chars, not code points.
     */
    static final int MAX_USERNAME_LENGTH = 100;
    static final int MAX_MESSAGE_LENGTH = 2000;
    /** Requests attempted per send on a regular worker, the send may wait for the API. */
    static final int MAX_REQUESTS_PER_SEND = 16;
    /** Requests attempted per send with a timeout (shutdown), that way it doesn't hang in the end. */
    static final int MAX_REQUESTS_ON_SHUTDOWN = 4;
    /** Batches remembered between sends, the oldest ones get forgotten first. */
    static final int MAX_TRACKED_BATCHES = 8;
    /**
     * Stands in for a null or whitespace-only username in withinLimits.
     */
    static final String UNKNOWN_USERNAME = "Unknown";

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final ApiOutage outage;
    /**
     * Epoch millis of the first 403 in a row, cleared by the next success; it uses the wall clock,
     * unlike quietUntil, which uses the injected clock.
     */
    private volatile long refusedSince;
    private final LongSupplier clock;
    /**
     * Deadline on the injected clock, set by a 429 that carries a retry-after; 0 means never set.
     * It is not reset once it passes, because retryAfterMillis clamps an expired deadline to 0.
     */
    private volatile long quietUntil;
    /**
     * Cleared at the start of each public send, so it describes only the most recent call.
     */
    private volatile boolean throttled;
    /** Remembered state of unfinished batches, consumed by the next send of that batch. */
    private final Map<String, Progress> progress = Collections.synchronizedMap(new LinkedHashMap<String, Progress>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Progress> eldest) {
            // Putting a ninth batch evicts the one inserted longest ago; the next send of the
            // evicted batch starts over with the whole list as one piece.
            return size() > MAX_TRACKED_BATCHES;
        }
    });

    public InteractionBatchService(PlatformAdapter platform, ApiErrorState errorState,
                                   Gson gson, HttpConnectionService connections,
                                   HttpResponseReader responseReader) {
        // Millisecond time derived from nanoTime, so a wall-clock change can neither stretch nor
        // shorten a 429 quiet period.
        this(platform, errorState, gson, connections, responseReader, () -> System.nanoTime() / 1000000L);
    }

    /**
     * Takes the clock as a parameter, so a fixed time source can drive the cool-down arithmetic.
     */
    InteractionBatchService(PlatformAdapter platform, ApiErrorState errorState,
                            Gson gson, HttpConnectionService connections,
                            HttpResponseReader responseReader, LongSupplier clock) {
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.clock = clock;
        this.outage = new ApiOutage(platform, "sending interactions to Discord");
    }

    /** Sends the batch without a timeout, returns how the attempt went. */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        // A timeout of 0 selects the worker mode: a budget of 16 requests, bisecting allowed, and
        // the 429 cool-down honoured.
        return sendInteractionBatch(interactions, batchId, 0);
    }

    /** Sends the batch (bisecting the payload if the API refuses it) with the given timeout (0 leaves it untouched, otherwise used as connect + read timeout). */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId, int timeoutMillis) {
        // Reset before the early returns, so those returns report the call as not throttled.
        this.throttled = false;
        // An empty or null list counts as delivered, so the caller can drop it.
        if (interactions == null || interactions.isEmpty()) {
            return SendOutcome.DELIVERED;
        }

        // After a 401 no request goes out until the error state clears; the batch is kept for
        // later.
        if (errorState.hasAuthenticationFailed()) {
            return SendOutcome.RETRY_LATER;
        }

        // Without a token the batch is discarded rather than retried.
        if (!isApiTokenValid()) {
            return SendOutcome.DISCARD;
        }

        // withinLimits returns a list of the same length, so piece ranges index the bounded list
        // and its size matches across resends.
        return sendInPieces(withinLimits(interactions), batchId, timeoutMillis);
    }

    /**
     * Sends the batch as described by its remembered state, a piece per request. A piece is
     * halved whenever the API refuses it on a send without timeout, so each half becomes its
     * own request with its own batch id. Only refused pieces are dropped, an accepted piece
     * stays delivered.
     */
    private SendOutcome sendInPieces(List<InteractionTO> interactions, String batchId, int timeoutMillis) {
        // remove consumes the parked state, and only an early stop puts it back. A size mismatch
        // means a different list reuses this id, so the state restarts as a single piece covering
        // the whole list.
        Progress state = progress.remove(batchId);
        if (state == null || state.size != interactions.size()) {
            state = new Progress(interactions.size(), batchId);
        }
        // A send with a timeout gets only 4 requests, so a shutdown cannot work through a long
        // chain of splits.
        int remaining = timeoutMillis == 0 ? MAX_REQUESTS_PER_SEND : MAX_REQUESTS_ON_SHUTDOWN;
        while (!state.todo.isEmpty()) {
            // Post-decrement: with a budget of 4, four requests go out and the fifth pass through
            // the loop parks the state.
            if (remaining-- <= 0) {
                // request budget used up, keep the remaining pieces for next time
                progress.put(batchId, state);
                throttled = true;
                return SendOutcome.RETRY_LATER;
            }
            // The piece is peeked, not polled, so a RETRY_LATER leaves it at the head for the next
            // send.
            Piece piece = state.todo.peekFirst();
            SendOutcome outcome = send(interactions.subList(piece.from, piece.to), piece.id, timeoutMillis);
            if (outcome == null) {
                // refused, but smaller pieces may pass: split the piece and move on
                state.todo.removeFirst();
                // For example, a refused piece [0,10) with id "b" becomes [0,5) "b-1" and [5,10)
                // "b-2", pushed to the front so the halves go before the other pending pieces. A
                // one-element piece never yields null, so splitting always ends.
                int middle = piece.from + (piece.to - piece.from) / 2;
                state.todo.addFirst(new Piece(middle, piece.to, piece.id + "-2"));
                state.todo.addFirst(new Piece(piece.from, middle, piece.id + "-1"));
                state.split = true;
            } else if (outcome == SendOutcome.RETRY_LATER) {
                // Without a split there is only the original single piece and nothing has been
                // delivered yet, so forgetting the state loses nothing.
                if (state.split) {
                    progress.put(batchId, state);
                }
                return outcome;
            } else {
                // Discarded pieces are dropped just like delivered ones; only delivery sets the
                // flag.
                state.todo.removeFirst();
                if (outcome == SendOutcome.DELIVERED) {
                    state.delivered = true;
                }
            }
        }
        // One accepted piece is enough for DELIVERED; for example, "b-1" delivered and "b-2"
        // discarded gives DELIVERED. DISCARD comes back only when every piece was refused.
        return state.delivered ? SendOutcome.DELIVERED : SendOutcome.DISCARD;
    }

    /** Send state of a batch: the pieces still to send and what happened so far. */
    private static final class Progress {
        /**
         * Length of the list the pieces index; a different length under the same id invalidates
         * the state.
         */
        private final int size;
        private final Deque<Piece> todo = new ArrayDeque<>();
        /**
         * Set once any piece was halved; it decides whether an interrupted send parks the state.
         */
        private boolean split;
        private boolean delivered;
        private Progress(int size, String batchId) {
            this.size = size;
            this.todo.add(new Piece(0, size, batchId));
        }
    }

    /** One piece of a batch to send, {@code id} is the batch id of that piece. */
    private static final class Piece {
        /**
         * Half-open range [from, to) into the bounded list.
         */
        private final int from;
        private final int to;
        /**
         * Gains a "-1" or "-2" suffix per split, for example "b-2-1".
         */
        private final String id;
        private Piece(int from, int to, String id) {
            this.from = from;
            this.to = to;
            this.id = id;
        }
    }

    /** Sends one piece of the batch, {@code null} means the API refused it warranting a split. */
    private SendOutcome send(List<InteractionTO> interactions, String batchId, int timeoutMillis) {
        // Only worker sends honour the cool-down, so a send with a timeout goes out even while one
        // runs.
        if (timeoutMillis == 0 && retryAfterMillis() > 0) {
            // the api asked us to stay quiet, the batch is not sent at all
            throttled = true;
            return SendOutcome.RETRY_LATER;
        }
        HttpURLConnection connection = null;
        try {
            URL url = ApiCall.toUrl(ApiEndpoints.MESSAGES);
            connection = connections.createPostConnection(url);
            // A timeout of 0 keeps whatever timeouts createPostConnection set.
            if (timeoutMillis > 0) {
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
            }
            // lets the api recognize a resent batch
            connection.setRequestProperty("X-MCSync-Batch-Id", batchId);
            boolean compressed = sendInteractionData(connection, interactions);
            return handleResponse(connection, interactions, batchId, timeoutMillis, compressed);
        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
            }
            outage.failed(e);
            return SendOutcome.RETRY_LATER;
        }
    }

    /** Checks that an API token is configured before attempting network I/O. */
    private boolean isApiTokenValid() {
        if (!ApiToken.isConfigured(platform.getApiToken())) {
            outage.failed("no-token", "no API token configured. Set api.token in the config");
            return false;
        }
        return true;
    }

    /** Serializes and writes the interactions to the Discord API, returns whether the body went out compressed. */
    private boolean sendInteractionData(HttpURLConnection connection, List<InteractionTO> interactions) throws Exception {
        String jsonPayload = gson.toJson(interactions);
        byte[] body = jsonPayload.getBytes(StandardCharsets.UTF_8);
        // The decision depends on the UTF-8 byte length and the 1024-byte threshold. The dev log
        // below prints the char count, which differs from the byte count for non-ASCII text.
        boolean compress = ApiCall.compresses(body.length, COMPRESS_THRESHOLD_BYTES);

        if (platform.getDevMode()) {
            platform.logInfo("Sending batch POST request to: " + ApiEndpoints.MESSAGES);
            platform.logInfo("Batch size: " + interactions.size() + " interactions" + (compress ? " (gzip)" : ""));
            platform.logInfo("JSON payload (" + jsonPayload.length() + " chars): " + HttpResponseReader.summarize(jsonPayload));
        }

        ApiCall.write(connection, body, compress);
        return compress;
    }

    /**
     * Maps the HTTP response to the queue outcome: delivered, retry later (transient problem,
     * try again), discard (the batch can never pass), or {@code null} (the API refuses this
     * payload but smaller pieces might still pass, bisect).
     */
    private SendOutcome handleResponse(HttpURLConnection connection, List<InteractionTO> interactions,
                                       String batchId, int timeoutMillis, boolean compressed) throws Exception {
        ApiCall.Answer answer = ApiCall.exchange(connection, responseReader, errorState);
        int responseCode = answer.status();
        // the api answers scene requests right on this request
        SceneRequests.observe(connection.getHeaderField("X-MCSync-Scenes"));

        if (answer.isSuccess()) {
            outage.recovered();
            // One accepted batch ends a refusal period.
            this.refusedSince = 0;
            if (platform.getDevMode()) {
                platform.logInfo("Sent " + interactions.size() + " interactions to Discord");
            }
            return SendOutcome.DELIVERED;
        }

        String body = answer.body();
        // A compressed body rejected with 415, or with a 400 that is not a validation error, turns
        // compression off everywhere. RETRY_LATER makes the next send repeat the same piece
        // uncompressed, while a 400 carrying a validation error falls through to bisecting.
        if (compressed && (responseCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE
                || (responseCode == HttpURLConnection.HTTP_BAD_REQUEST && !isValidationError(body)))) {
            // not a validation problem, so the api likely didn't understand the gzipped body:
            // send uncompressed from now on
            ApiCapabilities.disableCompressedRequests();
            platform.logSevere("MC-Sync: compressed request rejected (HTTP " + responseCode + "), sending uncompressed from now on.");
            return SendOutcome.RETRY_LATER;
        }

        // The marked failure makes later sends return RETRY_LATER before any request goes out.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            errorState.markAuthenticationFailed();
            return SendOutcome.RETRY_LATER;
        }

        // This check runs before the plain 403 case, so an HTML 403 counts as transient and never
        // sets refusedSince.
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN && looksLikeProxyPage(connection, body)) {
            // typically a Cloudflare challenge or similar in front of the api
            outage.failed("HTTP 403 (proxy)", "API blocked by a proxy in front of it (HTTP 403 with an HTML page, e.g. a Cloudflare challenge), retrying later");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            // the token was recognized (no 401), so the api refuses this batch; remember since when
            if (this.refusedSince == 0) {
                this.refusedSince = System.currentTimeMillis();
            }
            outage.failed("HTTP 403", "API returned HTTP 403 (forbidden)");
            return SendOutcome.DISCARD;
        }

        // null is returned only for worker sends of more than one interaction; a one-element piece
        // or a send with a timeout that gets a 400 ends in DISCARD at the bottom.
        if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST && interactions.size() > 1 && timeoutMillis == 0) {
            // the api refused the payload, smaller pieces might pass, ask the caller to bisect
            return null;
        }

        // 408 and 425 are retried without discarding.
        if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == 425) {
            // transient, try again later
            outage.failed("HTTP " + responseCode, "API returned HTTP " + responseCode + ", retrying later");
            return SendOutcome.RETRY_LATER;
        }

        // A 429 without a positive retry-after still sets throttled but leaves quietUntil as it
        // was.
        if (responseCode == 429) {
            // the api throttles us, honor its cool down
            if (answer.retryAfterMillis() > 0) {
                // For example, clock 10000 and retry-after 3000 give quietUntil 13000, so at 11500
                // retryAfterMillis returns 1500.
                this.quietUntil = clock.getAsLong() + answer.retryAfterMillis();
            }
            this.throttled = true;
            outage.failed("HTTP 429", "rate limited by the API (HTTP 429), retrying later");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode >= 500) {
            outage.failed("HTTP " + responseCode, "API returned HTTP " + responseCode + ", retrying later");
            return SendOutcome.RETRY_LATER;
        }

        // everything else is a permanent refusal
        outage.failed("HTTP " + responseCode, "API rejected the batch with HTTP " + responseCode
                + (body == null || body.trim().isEmpty() ? "" : " (" + HttpResponseReader.summarize(body) + ")"));
        return SendOutcome.DISCARD;
    }

    /** Time remaining, in milliseconds, the api asked us to stay quiet after a rate-limited (429) answer, or 0. */
    public long retryAfterMillis() {
        // The volatile field is read once, so the zero check and the subtraction use the same
        // value.
        long until = this.quietUntil;
        return until == 0 ? 0 : Math.max(0, until - clock.getAsLong());
    }

    /**
     * Whether the last {@link #sendInteractionBatch} call was held back: by a rate-limited (429)
     * answer, by a cool down still running, or by running out of requests for that send.
     */
    public boolean lastSendThrottled() {
        // Set when the request budget runs out, while a cool-down still runs, or on a 429; cleared
        // by the next public send.
        return throttled;
    }

    /**
     * Truncates over-long values client side: one oversized username or message can get a whole
     * batch rejected.
     *
     * <p>Truncation splits no surrogate pair, that would send invalid text to the json api.</p>
     */
    static List<InteractionTO> withinLimits(List<InteractionTO> interactions) {
        // Builds a new list and leaves the caller's list unchanged.
        List<InteractionTO> bounded = new ArrayList<>(interactions.size());
        for (InteractionTO interaction : interactions) {
            String username = interaction.getUsername();
            String message = interaction.getMessage();
            // A blank name is replaced, and a non-blank one is only cut, not trimmed.
            String safeName = (username == null || username.trim().isEmpty())
                    ? UNKNOWN_USERNAME : cut(username, MAX_USERNAME_LENGTH);
            String safeMessage = message == null ? null : cut(message, MAX_MESSAGE_LENGTH);
            // The original object is reused when nothing changed; otherwise a copy keeps its
            // timestamp, type and meta.
            bounded.add(safeName.equals(username) && Objects.equals(safeMessage, message)
                    ? interaction
                    : new InteractionTO(safeName, interaction.getTimestamp(), interaction.getInteractionType(),
                    safeMessage, interaction.getMeta()));
        }
        return bounded;
    }

    private static String cut(String text, int max) {
        if (text.length() <= max) {
            return text;
        }
        // If the last kept char is a high surrogate it is dropped too. For example, with max 100
        // and a high surrogate at index 99, the result is 99 chars long.
        int end = Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max;
        return text.substring(0, end);
    }

    /** Epoch milliseconds since the API refuses our batches (currently only 403), {@code 0} while not refusing. */
    public long refusedSince() {
        return this.refusedSince;
    }

    /** True when the body is the API's own validation error reply. */
    static boolean isValidationError(String body) {
        // Plain substring check for the quoted phrase anywhere in the body.
        return body != null && body.contains("\"Validation Error\"");
    }

    /**
     * True when the 403 answer is an HTML page, e.g. a Cloudflare challenge in front of the API,
     * not a verdict on the batch itself.
     */
    static boolean looksLikeProxyPage(HttpURLConnection connection, String body) {
        // The content type is checked first; sniffing the body covers a missing or non-HTML
        // header.
        String type = connection.getContentType();
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html")) {
            return true;
        }
        if (body == null) {
            return false;
        }
        // Trimming and lowercasing let leading whitespace and "<!DOCTYPE HTML" match as well.
        String start = body.trim().toLowerCase(Locale.ROOT);
        return start.startsWith("<!doctype html") || start.startsWith("<html");
    }

}
