/*
 * Turns the hub's answer to a connect-code redeem into one immutable value. ConnectService passes
 * the HTTP status and body to of, which picks one of four kinds, and transport failures come in
 * through unreachable. The status is checked before the body is read, so a 404 or 429 never
 * reaches the JSON parser. Only a CONNECTED result carries a token, sometimes with server and
 * guild names, and only a FAILED result carries a reason.
 */
package eu.mc.sync.logic.services.connect;

import com.google.gson.JsonObject;

import eu.mc.sync.rest.util.JsonUtils;

import java.util.regex.Pattern;

/**
 * The result of redeeming a connect code.
 *
 * <p>A four state result enum ({@link Kind}) rather than exceptions, a reason
 * string for the operators log, and defensive parsing of whatever the server
 * sends back. {@link Kind#UNKNOWN_CODE} is kept as its own outcome because its
 * fix ("generate a fresh code") is obvious.</p>
 */
public final class ConnectResult {

    /** What happened to the redeem attempt. */
    public enum Kind {
        /** The hub accepted the code and issued a usage token. */
        CONNECTED,
        /** The hub rejected the code (HTTP 404). */
        UNKNOWN_CODE,
        /** The hub is rate limiting (HTTP 429). */
        THROTTLED,
        /** Anything else: the hub is unreachable, errored, or answered unexpectedly. */
        FAILED
    }

    /** The shape a usage token must have to be accepted. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_.\\-]{8,512}");

    private final Kind kind;
    private final String token;
    private final String server;
    private final String guild;
    private final String reason;

    private ConnectResult(Kind kind, String token, String server, String guild, String reason) {
        this.kind = kind;
        this.token = token;
        this.server = server;
        this.guild = guild;
        this.reason = reason;
    }

    /** The hub could not be reached, or its answer could not be understood. */
    public static ConnectResult unreachable(String reason) {
        return new ConnectResult(Kind.FAILED, null, null, null, reason);
    }

    /**
     * Classify a hub answer from the HTTP status and the raw response body. The
     * body is parsed defensively: every field is optional, and a 2xx answer
     * without a token is treated as a failure rather than dereferenced as null.
     */
    public static ConnectResult of(int status, String body) {
        // 404 and 429 are checked before the 2xx test so they get their own kinds instead of a
        // generic FAILED with a reason.
        if (status == 404) {
            return new ConnectResult(Kind.UNKNOWN_CODE, null, null, null, null);
        }
        if (status == 429) {
            return new ConnectResult(Kind.THROTTLED, null, null, null, null);
        }
        // Any other status outside 200..299, 3xx and 5xx included, ends as FAILED with a reason
        // such as "HTTP 503".
        if (status < 200 || status >= 300) {
            return unreachable("HTTP " + status);
        }
        JsonObject json = JsonUtils.parseObject(body);
        String token = JsonUtils.text(json, "token");
        // The token must match TOKEN in full: "abc" (too short) or a value with a space is
        // rejected, and the whole answer then counts as FAILED even though the status was 200.
        if (token == null || !TOKEN.matcher(token).matches()) {
            return unreachable("no token in the answer");
        }
        // server and guild are taken as they come and stay null when absent; unlike the token they
        // are not checked against a pattern.
        return new ConnectResult(Kind.CONNECTED, token,
                JsonUtils.text(json, "server"), JsonUtils.text(json, "guild"), null);
    }

    public Kind kind() { return kind; }

    /**
     * The usage token to store. Only meaningful when {@link #kind()} is
     * {@link Kind#CONNECTED}.
     */
    public String token() { return token; }

    /** The hub's name for the connected server, if the answer carried one. */
    public String server() { return server; }

    /** The hub's name for the guild, if the answer carried one. */
    public String guild() { return guild; }

    /**
     * Why the redeem did not succeed, for the operators log, or {@code null}
     * when it did not fail.
     */
    public String reason() { return reason; }

    @Override
    public String toString() {
        // Example: a 500 answer prints ConnectResult[FAILED, HTTP 500] and a success prints
        // ConnectResult[CONNECTED]; the token is never part of this text.
        return "ConnectResult[" + kind + (reason == null ? "" : ", " + reason) + "]";
    }
}
