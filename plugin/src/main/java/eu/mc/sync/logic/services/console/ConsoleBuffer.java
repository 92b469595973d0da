/*
 * Holds captured console lines between ConsoleTap, which calls add from any logging thread, and an
 * uploader that calls drain and, when an upload fails, lost. All state, the deque and the dropped
 * counter, is guarded by the instance monitor, so every method that touches it is synchronized.
 * Losses are counted rather than silent: both trimmed lines and failed batches end up in the
 * dropped number of the next Batch.
 */
package eu.mc.sync.logic.services.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The backlog between the Log4j appender, which can deliver many lines per
 * second, and the sender, which takes them off in batches.
 *
 * <ul>
 *   <li><b>The capture path never stalls.</b> {@link #add} is called from
 *       whatever thread writes the log. It does nothing but one queue offer
 *       under a monitor.</li>
 *   <li><b>Memory is bounded.</b> When the buffer is full, the oldest lines
 *       are dropped, and the number of dropped lines travels with the next
 *       batch.</li>
 *   <li><b>A failed upload is counted.</b> {@link #drain} returns a
 *       {@link Batch}; the sender hands it back via {@link #lost} when the
 *       upload did not go through, and its lines are added to the drop count
 *       of the next batch.</li>
 * </ul>
 */
public final class ConsoleBuffer {

    /** The most lines one buffer ever holds. */
    static final int CAPACITY = 400;

    /** The most lines a single batch carries. */
    static final int MAX_PER_BATCH = 200;

    /** The most characters a single batch carries, by {@link ConsoleLine#weight()}. */
    static final int MAX_CHARS_PER_BATCH = 24_000;

    private final Deque<ConsoleLine> lines = new ArrayDeque<ConsoleLine>();
    /**
     * Set once: the public constructor uses CAPACITY and the other takes any value. With 0, every
     * added line is dropped at once and only counted.
     */
    private final int capacity;

    /** Lines that fell out of the front of the buffer because it was full. */
    private int dropped;

    public ConsoleBuffer() {
        this(CAPACITY);
    }

    ConsoleBuffer(int capacity) {
        this.capacity = capacity;
    }

    /** Capture one line. Never blocks except for a monitor, never fails. */
    public synchronized void add(ConsoleLine line) {
        if (line == null) {
            return;
        }
        lines.addLast(line);
        // Trims from the front, so the newest line always stays: with capacity 400, the 401st add
        // removes the oldest line and raises dropped to 1.
        while (lines.size() > capacity) {
            lines.removeFirst();
            dropped++;
        }
    }

    /**
     * Take one batch off the front of the buffer.
     *
     * <p>Stops at {@value #MAX_PER_BATCH} lines or
     * {@value #MAX_CHARS_PER_BATCH} characters, whichever comes first. At least
     * one line is taken when the buffer is not empty, so a single enormous line
     * can not stall the buffer forever.</p>
     */
    public synchronized Batch drain() {
        List<ConsoleLine> batch = new ArrayList<ConsoleLine>();
        int chars = 0;
        // The character check runs before a line is taken, so a batch can pass MAX_CHARS_PER_BATCH
        // by its last line. With lines of weight 2004, eleven lines give 22044, still under 24000,
        // so a twelfth is taken and the batch ends at 24048.
        while (!lines.isEmpty() && batch.size() < MAX_PER_BATCH && chars < MAX_CHARS_PER_BATCH) {
            ConsoleLine line = lines.removeFirst();
            batch.add(line);
            chars += line.weight();
        }
        // The drop count is handed over and reset even when no line was taken, so a Batch holding
        // only a count can still be sent.
        int lost = dropped;
        dropped = 0;
        return new Batch(batch, lost);
    }

    /** Forget the drop count. */
    public synchronized void forgetDropped() {
        dropped = 0;
    }

    /**
     * Account for a batch the hub did not take: its lines and its own drop
     * count are added to the drop count of the next batch, capped at
     * {@link Integer#MAX_VALUE}.
     */
    public synchronized void lost(Batch batch) {
        // Summed as a long so that three large int values cannot overflow before the cap is
        // applied.
        long total = (long) dropped + batch.lines().size() + batch.dropped();
        dropped = (int) Math.min(Integer.MAX_VALUE, total);
    }

    synchronized int size() {
        return lines.size();
    }

    /**
     * What one {@link #drain} returns: the lines to send and the number of
     * lines that were dropped since the last drain.
     */
    public static final class Batch {

        private final List<ConsoleLine> lines;
        private final int dropped;

        Batch(List<ConsoleLine> lines, int dropped) {
            this.lines = lines;
            this.dropped = dropped;
        }

        public List<ConsoleLine> lines() {
            return lines;
        }

        /** Lines that were dropped before this batch was drained. */
        public int dropped() {
            return dropped;
        }

        public boolean isEmpty() {
            return lines.isEmpty() && dropped == 0;
        }
    }
}
