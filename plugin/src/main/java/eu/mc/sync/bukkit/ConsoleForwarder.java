/*
 * Forwards server log records of level WARNING and above to the core through onConsoleLine, each
 * as one trimmed line of at most 500 characters. attach registers an instance on the root logger,
 * and detach or close removes it. In publish, a severe record with an exception first goes to the
 * error reporter. The record is then dropped if it comes from the own logger or starts with
 * MC-Sync; otherwise it must pass a per-minute limit, whose counters are kept under the instance
 * lock.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.report.ErrorReporter;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Forwards warnings and errors from the server log to the core.
 *
 * <p>Several rules: only warnings and errors, never everything; our own lines are not echoed;
 * and at most {@value #MAX_PER_MINUTE} lines per minute.</p>
 *
 * <p>The handler sits on the root logger, so it sees the log records of every logger.</p>
 */
final class ConsoleForwarder extends Handler {

    /** This many lines a minute are forwarded; the rest only stays in the server log. */
    private static final int MAX_PER_MINUTE = 20;

    /** Beyond this, a line is shortened. */
    private static final int MAX_LENGTH = 500;


    private final McSyncCommon common;
    /** Name of our own logger, whose lines are not forwarded. */
    private final String ownLogger;

    private long windowStart;
    private int sentInWindow;
    private boolean saidThatItIsDropping;


    private ConsoleForwarder(McSyncCommon common, String ownLogger) {
        this.common = common;
        this.ownLogger = ownLogger;
        // Sets the handler's level, but publish still compares levels itself, because a Handler is
        // expected to check its own records in publish.
        setLevel(Level.WARNING);
    }


    /** Registers a forwarder on the root logger. */
    static ConsoleForwarder attach(McSyncCommon common, String ownLogger) {
        ConsoleForwarder forwarder = new ConsoleForwarder(common, ownLogger);
        Logger.getLogger("").addHandler(forwarder);
        return forwarder;
    }

    /** Removes this forwarder from the root logger. */
    void detach() {
        Logger.getLogger("").removeHandler(this);
    }


    @Override
    public void publish(LogRecord record) {
        // Null records are ignored; the comparison uses intValue, so custom levels above WARNING
        // are forwarded too.
        if (record == null || record.getLevel().intValue() < Level.WARNING.intValue()) {
            return;
        }
        // This runs before the own-line check, so a severe exception logged by the own logger is
        // still captured.
        reportIfOurs(record);
        if (isOwnLine(record)) {
            return;
        }

        String message = text(record);
        // An empty text, such as a blank message with no exception, is dropped before allowedNow
        // runs, so it never uses up the minute's quota.
        if (message.isEmpty() || !allowedNow()) {
            return;
        }

        common.onConsoleLine(record.getLevel().getName(), message);
    }


    @Override
    public void flush() {
        // nothing is buffered.
    }


    @Override
    public void close() {
        detach();
    }


    /**
     * Reports severe log records that carry an exception.
     */
    private static void reportIfOurs(LogRecord record) {
        if (record.getThrown() != null && record.getLevel().intValue() >= Level.SEVERE.intValue()) {
            ErrorReporter.capture("log", record.getThrown());
        }
    }


    private boolean isOwnLine(LogRecord record) {
        if (ownLogger != null && ownLogger.equals(record.getLoggerName())) {
            return true;
        }

        String message = record.getMessage();
        // A null message is never treated as own; the prefix check is case-sensitive.
        return message != null && message.startsWith("MC-Sync");
    }


    private synchronized boolean allowedNow() {
        long now = System.currentTimeMillis();
        // windowStart starts at 0, so the first call always opens a window; it resets only after
        // more than 60,000 ms, so a line exactly 60,000 ms after the start still counts in the old
        // window.
        if (now - windowStart > 60_000L) {
            windowStart = now;
            sentInWindow = 0;
            saidThatItIsDropping = false;
        }

        // The first MAX_PER_MINUTE lines of a window pass and the next one returns false.
        if (sentInWindow < MAX_PER_MINUTE) {
            sentInWindow++;
            return true;
        }

        // say only once per minute that lines are being dropped.
        if (!saidThatItIsDropping) {
            saidThatItIsDropping = true;
            common.onConsoleLine("WARNING",
                    "MC-Sync: More than 20 log lines in one minute. Further lines this minute"
                    + " are only in the server log.");
        }
        return false;
    }


    /**
     * The message on one line, without a timestamp and without the logger. An error comes with
     * its kind and message, but without the stack.
     */
    private static String text(LogRecord record) {
        StringBuilder line = new StringBuilder();
        String message = formatted(record);
        if (message != null) {
            line.append(message.trim());
        }

        Throwable thrown = record.getThrown();
        if (thrown != null) {
            if (line.length() > 0) {
                line.append(": ");
            }
            line.append(thrown.getClass().getSimpleName());
            if (thrown.getMessage() != null) {
                line.append(": ").append(thrown.getMessage());
            }
        }

        String text = line.toString().trim();
        // Example: a 600-character text keeps its first 499 characters plus the ellipsis, 500 in
        // all; the stack trace is never included.
        return text.length() <= MAX_LENGTH ? text : text.substring(0, MAX_LENGTH - 1) + "…";
    }


    /** Formats the message together with its parameters, instead of showing raw
     * "{0} has …". */
    private static String formatted(LogRecord record) {
        if (record.getMessage() == null) {
            return null;
        }

        try {
            // formatMessage fills the record's parameters into its message; if formatting throws,
            // the raw message is used instead.
            return FORMATTER.formatMessage(record);
        } catch (RuntimeException e) {
            return record.getMessage();
        }
    }


    private static final Formatter FORMATTER = new SimpleFormatter();

}
