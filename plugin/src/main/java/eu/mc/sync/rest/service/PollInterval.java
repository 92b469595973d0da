/*
 * Reads the poll interval the bot asks for from the X-MCSync-Poll-After response header, in whole
 * seconds, falling back to the message service's default.
 */
package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * The pause the bot wants between two message polls.
 */
final class PollInterval {

    private PollInterval() {
    }

    /**
     * The header's value in seconds, or {@link MessageService#DEFAULT_POLL_SECONDS} when it is
     * absent or not a whole number. Read for every status; values below one second are raised
     * later by the scheduler. For example "12" gives 12, "soon" and a missing header give 5.
     */
    static int fromResponse(HttpURLConnection connection) {
        String value = connection.getHeaderField(TransportHeaders.POLL_AFTER);
        if (value == null) {
            return MessageService.DEFAULT_POLL_SECONDS;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return MessageService.DEFAULT_POLL_SECONDS;
        }
    }
}
