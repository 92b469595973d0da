/*
 * Pulls the list of pending commands from the REST API and posts each command's result back, with
 * both paths stopping early once the shared ApiErrorState records an authentication failure.
 * fetchPending never throws: a missing resource, an HTTP error or an exception all yield an empty
 * list, and only real failures reach the ApiOutage tracker, which a clean answer marks as
 * recovered. report makes at most two send attempts 500 ms apart, and a 401 seen while fetching
 * blocks later fetches and reports.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.CommandTransport;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches and reports the commands the Discord side issued, over the REST API.
 */
public class CommandService implements CommandTransport {

    /** The delay before a failed report is tried one last time. */
    static final long REPORT_RETRY_DELAY_MS = 500L;

    /**
     * Gson needs a captured generic type here, because a plain List.class would lose the
     * ServerCommandTO element type.
     */
    private static final Type COMMAND_LIST = new TypeToken<List<ServerCommandTO>>() {
    }.getType();

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    /**
     * Shared by every fetch, so an outage recorded by one call is cleared by the next successful
     * or 404 answer.
     */
    private final ApiOutage outage;

    public CommandService(PlatformAdapter platform,
                          ApiErrorState errorState,
                          Gson gson,
                          HttpConnectionService connections,
                          HttpResponseReader responseReader) {
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.outage = new ApiOutage(platform, "fetching commands from Discord");
    }

    /** {@inheritDoc} */
    @Override
    public List<ServerCommandTO> fetchPending() {
        // After a 401 no request is sent at all; each call returns an empty immutable list while
        // the flag stays set.
        if (errorState.hasAuthenticationFailed()) {
            return Collections.emptyList();
        }

        HttpURLConnection connection = null;
        try {
            URL url = ApiCall.toUrl(ApiEndpoints.COMMANDS);
            connection = connections.createGetConnection(url);
            platform.logDebug("Fetching pending commands from " + url);

            ApiCall.Answer answer = ApiCall.exchange(connection, responseReader, errorState);
            // A 404 means there is nothing pending, so it counts as a recovery rather than an
            // outage.
            if (answer.status() == HttpURLConnection.HTTP_NOT_FOUND) {
                outage.recovered();
                return Collections.emptyList();
            }
            if (!answer.isSuccess()) {
                return handleFetchError(answer);
            }
            outage.recovered();
            return parseCommands(answer.body());
        } catch (Exception ex) {
            // The connection is only disconnected on this exception path.
            if (connection != null) {
                connection.disconnect();
            }
            outage.failed(ex);
            ErrorReporter.capture("commands", ex);
            return Collections.emptyList();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean report(String commandId, CommandResultTO result) {
        if (commandId == null || result == null || errorState.hasAuthenticationFailed()) {
            return false;
        }
        // The first attempt also counts as delivered when the command is no longer pending.
        if (send(commandId, result)) {
            return true;
        }
        // One retry after a short delay.
        if (!sleep(REPORT_RETRY_DELAY_MS)) {
            // An interrupted wait gives up without the second attempt; sleep has already restored
            // the interrupt flag.
            return false;
        }
        // Second and last attempt, so a result is posted at most twice.
        boolean delivered = send(commandId, result);
        if (!delivered) {
            platform.logSevere("Could not report the result of command " + commandId + ".");
        }
        return delivered;
    }

    /**
     * Sends one result in a single attempt.
     */
    private boolean send(String commandId, CommandResultTO result) {
        HttpURLConnection connection = null;
        try {
            // The command id is encoded before it goes into the request path.
            connection = connections.createPostConnection(
                    ApiCall.toUrl(ApiEndpoints.COMMANDS + "/" + UrlIds.encode(commandId)));
            // Results are always sent as uncompressed UTF-8 JSON, whatever their size.
            ApiCall.write(connection, gson.toJson(result).getBytes(StandardCharsets.UTF_8), false);
            ApiCall.Answer answer = ApiCall.exchange(connection, responseReader, errorState);
            if (answer.isSuccess()) {
                return true;
            }
            if (answer.status() == HttpURLConnection.HTTP_NOT_FOUND) {
                // No longer pending, so there is nothing left to deliver.
                platform.logDebug("Command " + commandId + " is no longer pending on the bot.");
                return true;
            }
            // Any other status is only logged at debug level, and false lets report try once more.
            platform.logDebug("Command result rejected: HTTP " + answer.status()
                    + " " + HttpResponseReader.summarize(answer.body()));
            return false;
        } catch (Exception ex) {
            if (connection != null) {
                connection.disconnect();
            }
            platform.logDebug("Could not send command result: " + ApiOutage.describe(ex));
            return false;
        }
    }

    private List<ServerCommandTO> handleFetchError(ApiCall.Answer answer) {
        String body = answer.body();
        // A 401 sets the shared flag that makes later fetchPending and report calls return before
        // opening a connection; it is not counted as an outage.
        if (answer.status() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            errorState.markAuthenticationFailed();
        } else {
            // For example, a 503 with a blank body gives "API returned HTTP 503", while one with
            // an HTML body gives "API returned HTTP 503 (HTML page of a proxy)".
            outage.failed("HTTP " + answer.status(),
                    "API returned HTTP " + answer.status()
                            + (body.trim().isEmpty() ? "" : " (" + HttpResponseReader.summarize(body) + ")"));
        }
        return Collections.emptyList();
    }

    private List<ServerCommandTO> parseCommands(String body) {
        List<ServerCommandTO> commands = gson.fromJson(body, COMMAND_LIST);
        // Gson gives null for an empty body, which becomes a mutable empty list.
        return commands == null ? new ArrayList<>() : commands;
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException ex) {
            // Restores the interrupt status that catching InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
