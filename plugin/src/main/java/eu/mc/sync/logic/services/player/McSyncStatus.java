/*
 * Assembles the mcsync status report. It starts with build info, then gives either a hint for
 * setting up a token or the API state, stream state, queue counters, command mode and update mode.
 * Delivery is an immutable snapshot of queue counters and API failure times that the report reads
 * field by field; tokenRejected returns a copy with the rejection fields set. The lines overloads
 * chain down to one core method, and the version-aware ones only append a notice to its result.
 */
package eu.mc.sync.logic.services.player;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.update.UpdateMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of the {@code /mcsync status} command.
 */
public final class McSyncStatus
{
    /**
     * What the queue has done with events and how the API is doing.
     */
    public static final class Delivery
    {
        /**
         * Number of events waiting in the queue.
         */
        final int queued;
        /**
         * This counter and the next four are drop counts by cause, and dropped sums them.
         */
        final long tooOld;
        final long queueFull;
        final long refused;
        final long shutdown;
        final long streamSkipped;
        /**
         * Epoch milliseconds of when the state began; the report treats only positive values as
         * set.
         */
        final long unreachableSince;
        final long refusedSince;
        /** Size of the disk queue; negative when the queue is in memory only. */
        final long journalBytes;
        /** When the API refused the token, or {@code 0}. */
        final long tokenRejectedSince;
        /** Milliseconds until the next attempt. */
        final long millisUntilProbe;

        public Delivery(int queued, long tooOld, long queueFull, long refused, long shutdown, long streamSkipped,
                        long unreachableSince, long refusedSince, long journalBytes)
        {
            // The public constructor leaves the token-rejection fields at zero; only tokenRejected
            // sets them, on a new copy.
            this(queued, tooOld, queueFull, refused, shutdown, streamSkipped,
                    unreachableSince, refusedSince, journalBytes, 0L, 0L);
        }

        private Delivery(int queued, long tooOld, long queueFull, long refused, long shutdown, long streamSkipped,
                        long unreachableSince, long refusedSince, long journalBytes,
                        long tokenRejectedSince, long millisUntilProbe)
        {
            this.queued = queued;
            this.tooOld = tooOld;
            this.queueFull = queueFull;
            this.refused = refused;
            this.shutdown = shutdown;
            this.streamSkipped = streamSkipped;
            this.unreachableSince = unreachableSince;
            this.refusedSince = refusedSince;
            this.journalBytes = journalBytes;
            this.tokenRejectedSince = tokenRejectedSince;
            this.millisUntilProbe = millisUntilProbe;
        }

        public Delivery tokenRejected(long since, long millisUntilProbe)
        {
            return new Delivery(queued, tooOld, queueFull, refused, shutdown, streamSkipped,
                    unreachableSince, refusedSince, journalBytes, since, millisUntilProbe);
        }

        long dropped()
        {
            // Example: tooOld 2 and refused 1, all others 0, gives 3.
            return tooOld + queueFull + refused + shutdown + streamSkipped;
        }
    }

    private McSyncStatus()
    {
    }

    public static List<String> lines(boolean streamConnected, boolean tokenConfigured,
                                     String commandMode, String updateMode)
    {
        return lines(streamConnected, tokenConfigured, commandMode, updateMode, null);
    }

    public static List<String> lines(boolean streamConnected, boolean tokenConfigured,
                                     String commandMode, String updateMode, Delivery delivery)
    {
        List<String> lines = new ArrayList<>();
        lines.add("\u00A79[MC-Sync] \u00A77" + BuildInfo.get());
        // Returns early with a hint naming config.yml, which McSyncCommandReplies.status may
        // rewrite to another file; no API, stream, queue or mode line follows.
        if (!tokenConfigured)
        {
            lines.add("\u00A7cNo API token configured.");
            lines.add("\u00A77Set up a chat sync in Discord or the dashboard and run the");
            lines.add("\u00A7f/mcsync connect <code> \u00A77it shows -- or put the token in config.yml.");
            return lines;
        }
        // A rejected token takes the place of the refused and unreachable lines. The wait is
        // rounded up to whole minutes: millisUntilProbe 61000 gives (61000 + 59999) / 60000 = 2
        // min, and 0 gives 0, raised to 1.
        if (delivery != null && delivery.tokenRejectedSince > 0L)
        {
            lines.add("\u00A7cAPI token rejected (HTTP 401) since " + clock(delivery.tokenRejectedSince)
                    + ". \u00A77Sync paused, next attempt in "
                    + Math.max(1L, (delivery.millisUntilProbe + 59999L) / 60000L) + " min.");
        }
        else if (delivery != null)
        {
            if (delivery.refusedSince > 0L)
            {
                lines.add("\u00A7cAPI refused (HTTP 403) since " + clock(delivery.refusedSince)
                        + ". \u00A77What it refuses is dropped.");
            }

            if (delivery.unreachableSince > 0L)
            {
                lines.add("\u00A7eAPI unreachable since " + clock(delivery.unreachableSince) + ". \u00A77Retrying.");
            }

            // "ok" appears only when neither failure time is positive; with a null delivery there
            // is no API line at all.
            if (delivery.refusedSince <= 0L && delivery.unreachableSince <= 0L)
            {
                lines.add("\u00A77API: \u00A7aok");
            }
        }
        lines.add(streamConnected
                ? "\u00A7aConnected. \u00A77Stream is open."
                : "\u00A7eStream not connected. \u00A77Using polling.");
        if (delivery != null)
        {
            lines.add(queueLine(delivery));
        }
        // Mode names come from CommandPolicy and UpdateMode rather than from the raw strings.
        lines.add("\u00A77Commands from Discord: \u00A7f" + new CommandPolicy(commandMode, null).getMode());
        lines.add("\u00A77Updates: \u00A7f" + UpdateMode.parse(updateMode).configValue());
        return lines;
    }

    static String queueLine(Delivery delivery)
    {
        StringBuilder line = new StringBuilder("\u00A77Queue: \u00A7f").append(delivery.queued)
                .append(" \u00A77waiting");
        // Example: queued 3, journalBytes 2048, tooOld 2, refused 1 gives "Queue: 3 waiting (on
        // disk, 2 KB), 3 dropped since start (too old 2, refused by API 1)". A journalBytes of 0
        // prints just "(on disk)".
        if (delivery.journalBytes < 0)
        {
            line.append(" (memory only)");
        }
        else
        {
            line.append(" (on disk").append(delivery.journalBytes > 0 ? ", " + size(delivery.journalBytes) : "")
                    .append(')');
        }
        line.append(", \u00A7f").append(delivery.dropped()).append(" \u00A77dropped since start");
        StringBuilder reasons = new StringBuilder();
        reason(reasons, delivery.tooOld, "too old");
        reason(reasons, delivery.queueFull, "queue full");
        reason(reasons, delivery.refused, "refused by API");
        reason(reasons, delivery.shutdown, "shutdown");
        reason(reasons, delivery.streamSkipped, "stream event failed");
        if (reasons.length() > 0)
        {
            line.append(" (").append(reasons).append(')');
        }
        return line.toString();
    }

    /** "mods installed out of players online". */
    public static String clientModLine(eu.mc.sync.logic.services.message.ClientMods clients, int online)
    {
        if (clients == null)
        {
            return "\u00A77Client mod: \u00A7fnot supported on this server";
        }
        int count = clients.count();
        // The total is never below count, so 3 mods with 2 players online reads "3 of 3".
        return "\u00A77Client mod: \u00A7f" + count + " \u00A77of \u00A7f" + Math.max(online, count)
                + " \u00A77players online \u00A78(\u00A7f" + clients.emojiCount() + " \u00A77emojis)";
    }

    static String size(long bytes)
    {
        // Example: 1023 gives "1023 B", 1536 gives "1 KB" through integer division, and 1572864
        // gives "1.5 MB".
        if (bytes < 1024)
        {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024)
        {
            return (bytes / 1024) + " KB";
        }
        // Locale.ROOT keeps '.' as the decimal separator, whatever the server's locale.
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private static void reason(StringBuilder reasons, long count, String name)
    {
        // Zero and negative counts are left out, so a reason list with nothing in it adds no
        // parentheses.
        if (count <= 0)
        {
            return;
        }
        if (reasons.length() > 0)
        {
            reasons.append(", ");
        }
        reasons.append(name).append(' ').append(count);
    }

    /** {@code HH:mm} when it happened today, the date and the time otherwise. */
    static String clock(long millis)
    {
        // New formatter instances on each call, since SimpleDateFormat is not thread-safe; both
        // use the default time zone.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT);
        String time = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ROOT).format(new java.util.Date(millis));
        String date = day.format(new java.util.Date(millis));
        // Compares the event's date with today's: 14:05 today gives "14:05", and an earlier day
        // gives "yyyy-MM-dd 14:05".
        return date.equals(day.format(new java.util.Date())) ? time : date + " " + time;
    }

    /**
     * The same report, plus a notice when a newer version is available.
     */
    public static List<String> lines(boolean streamConnected, boolean tokenConfigured,
                                     String commandMode, String updateMode,
                                     String newerVersion, String downloadPage)
    {
        return lines(streamConnected, tokenConfigured, commandMode, updateMode, newerVersion, downloadPage, null);
    }

    public static List<String> lines(boolean streamConnected, boolean tokenConfigured,
                                     String commandMode, String updateMode,
                                     String newerVersion, String downloadPage, Delivery delivery)
    {
        List<String> lines = lines(streamConnected, tokenConfigured, commandMode, updateMode, delivery);
        // The notice is appended even after the early-returned token hint, since the core method
        // returns its list in both cases.
        if (newerVersion != null)
        {
            lines.add("\u00A7eVersion " + newerVersion + " is available: \u00A7f" + downloadPage);
        }
        return lines;
    }
}
