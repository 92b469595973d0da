/*
 * The states StreamService reports for its event stream.
 */
package eu.mc.sync.rest.stream;

/**
 * Where the event stream stands, as seen from outside the stream worker.
 */
public enum StreamState {
    /** Not running, or no token configured. */
    DISABLED,
    /** Trying to connect, or waiting to try again. */
    CONNECTING,
    /** Open and reading events. */
    CONNECTED,
    /** The token was refused; the stream waits until it is accepted again. */
    UNAUTHORIZED,
    /** The server does not offer the stream; it is tried again after a long pause. */
    UNSUPPORTED
}
