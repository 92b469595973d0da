/*
 * Classifies the HTTP status of a stream request. StreamService turns each outcome into its state
 * and its delay before the next attempt.
 */
package eu.mc.sync.rest.stream;

/**
 * How the server answered the request that opens the event stream.
 */
public enum SessionOutcome {
    /** A 2xx: the stream is open and events follow. */
    CONNECTED,
    /** The token was refused (401). */
    UNAUTHORIZED,
    /** The server does not offer the stream (404, 405, 406, 410, 501); messages are polled. */
    UNSUPPORTED,
    /** Any other status, such as 403, 429 or a 5xx; retried with backoff and Retry-After. */
    REJECTED;

    /** The outcome for a response code: 200 gives CONNECTED, 404 UNSUPPORTED, 503 REJECTED. */
    static SessionOutcome of(int responseCode) {
        if (responseCode >= 200 && responseCode < 300) {
            return CONNECTED;
        }
        switch (responseCode) {
            case 401:
                return UNAUTHORIZED;
            case 404:
            case 405:
            case 406:
            case 410:
            case 501:
                return UNSUPPORTED;
            default:
                return REJECTED;
        }
    }
}
