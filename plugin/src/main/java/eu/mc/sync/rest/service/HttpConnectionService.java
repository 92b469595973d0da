/*
 * Builds every HttpURLConnection the REST services use, in layers. base sets the method,
 * User-Agent, timeouts and, when it applies, the proxy header; open adds the bearer token and
 * accepts gzip responses; the public factories then add content headers, output mode or longer
 * read timeouts. The anonymous and stream factories build on base directly, so they skip open's
 * headers, and the stream adds its own token. Whether the server sits behind a proxy is worked out
 * on first use and cached for the rest of its life.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.UserAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections every REST service talks over.
 */
public class HttpConnectionService {
    /** The connect timeout in milliseconds. */
    static final int CONNECT_TIMEOUT_MS = 10_000;

    /** The read timeout in milliseconds. */
    static final int READ_TIMEOUT_MS = 15_000;

    /** The slack in seconds a long-poll read keeps beyond its server-side wait. */
    static final int LONG_POLL_SLACK_SECONDS = 10;

    /**
     * Supplies the API token, read anew for each authenticated connection, and the input for the
     * proxy check.
     */
    private final PlatformAdapter platform;

    /** Whether this server sits behind a proxy, resolved once. */
    private volatile Boolean behindProxy;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Flags the request when this server reaches the API through a proxy.
     */
    private void markBehindProxy(HttpURLConnection connection) {
        // The volatile field is read once into a local; null means not yet resolved, and two
        // threads may both resolve it before either stores the result.
        Boolean known = behindProxy;
        if (known == null) {
            known = BehindProxy.applies(platform);
            behindProxy = known;
        }
        // Unboxed here, which the null check above keeps from failing.
        if (known) {
            connection.setRequestProperty("X-MCSync-Behind-Proxy", "yes");
        }
    }

    /**
     * Opens a POST connection carrying a JSON body.
     *
     * @param url the endpoint to post to
     * @return the configured, authenticated POST connection
     * @throws IOException if the connection cannot be created
     */
    public HttpURLConnection createPostConnection(URL url) throws IOException {
        // Goes through open, so the request carries the bearer token and accepts gzip replies.
        HttpURLConnection connection = open(url, "POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * Opens a POST connection carrying a JSON body and no bearer token.
     *
     * @param url the endpoint to post to
     * @return the configured, unauthenticated POST connection
     * @throws IOException if the connection cannot be created
     */
    public HttpURLConnection createAnonymousPostConnection(URL url) throws IOException {
        // Built on base alone, so neither an Authorization header nor a gzip Accept-Encoding is
        // sent.
        HttpURLConnection connection = base(url, "POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * Opens a GET connection expecting a JSON response.
     *
     * @param url the endpoint to read
     * @return the configured, authenticated GET connection
     * @throws IOException if the connection cannot be created
     */
    public HttpURLConnection createGetConnection(URL url) throws IOException {
        // Uses the default 15-second read timeout from base.
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Opens a GET connection that the server holds open for up to {@code waitSeconds}.
     *
     * <p>The read timeout is raised to the wait plus {@link #LONG_POLL_SLACK_SECONDS},
     * so the read does not give up before the server answers.</p>
     *
     * @param url the endpoint with its long-poll query
     * @param waitSeconds the server-side hold, which sets the timeout to read against
     * @return the configured, authenticated GET connection
     * @throws IOException if the connection cannot be created
     */
    public HttpURLConnection createLongPollConnection(URL url, int waitSeconds) throws IOException {
        // Like createGetConnection, but the wait is also sent to the server in a header.
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-MCSync-Wait", Integer.toString(waitSeconds));
        // For example, a waitSeconds of 30 gives a 40000 ms read timeout, replacing the 15000 ms
        // set in base.
        connection.setReadTimeout((waitSeconds + LONG_POLL_SLACK_SECONDS) * 1000);
        return connection;
    }

    /**
     * Opens the event stream connection, held open for the lifetime of the stream.
     *
     * @param url the stream endpoint
     * @param lastEventId the last event id this server already holds, or {@code null} at first connect
     * @return the configured, authenticated GET connection
     * @throws IOException if the connection cannot be created
     */
    public HttpURLConnection createStreamConnection(URL url, String lastEventId) throws IOException {
        // Built on base rather than open, so no gzip encoding is requested and the stream arrives
        // as plain text.
        HttpURLConnection connection = base(url, "GET");
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Authorization", "Bearer " + platform.getApiToken());
        // The stream's read timeout comes from ApiCapabilities and replaces the default set in
        // base.
        connection.setReadTimeout(ApiCapabilities.streamReadTimeoutMillis());
        connection.setUseCaches(false);
        // An empty id is treated like null and the header is left out.
        if (lastEventId != null && !lastEventId.isEmpty()) {
            connection.setRequestProperty("Last-Event-ID", lastEventId);
        }
        return connection;
    }

    /**
     * Opens an authenticated connection for the given method that accepts gzip responses.
     *
     * @param url the endpoint to connect to
     * @param method the HTTP method to use
     * @return the configured HTTP connection
     * @throws IOException if the connection cannot be created
     */
    private HttpURLConnection open(URL url, String method) throws IOException {
        HttpURLConnection connection = base(url, method);
        // The token is fetched per connection, so a changed token is used from the next connection
        // on.
        connection.setRequestProperty("Authorization", "Bearer " + platform.getApiToken());
        // Compressed responses are decoded by HttpResponseReader.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        return connection;
    }

    /**
     * Opens the connection every REST endpoint is reached with – the URL, the method
     * and the timeouts that are constant across all of them.
     *
     * @param url the endpoint to connect to
     * @param method the HTTP method to use
     * @return the baseline connection, without any authentication headers
     * @throws IOException if the connection cannot be created
     */
    private HttpURLConnection base(URL url, String method) throws IOException {
        // The cast assumes an HTTP or HTTPS URL.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        // A default that the long-poll, stream and file-answer connections raise after this
        // returns.
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Runs for every connection, anonymous ones included.
        markBehindProxy(connection);
        return connection;
    }

}
