/*
 * One upload of the live console: the captured lines, already redacted, and how many lines were
 * lost before them. Gson writes it as {"lines":[{"at":ms,"level":"INFO","text":"..."}],"dropped":n}.
 */
package eu.mc.sync.logic.model.rest;

import eu.mc.sync.logic.services.console.ConsoleLine;

import java.util.List;

/**
 * A batch of console lines for the dashboard.
 */
public final class ConsoleBatchTO {
    /** The lines in the order they were logged. */
    private final List<ConsoleLine> lines;

    /** Lines dropped since the last batch that arrived, because the buffer overflowed or a send failed. */
    private final int dropped;

    private ConsoleBatchTO(List<ConsoleLine> lines, int dropped) {
        this.lines = lines;
        this.dropped = dropped;
    }

    public static ConsoleBatchTO of(List<ConsoleLine> lines, int dropped) {
        return new ConsoleBatchTO(lines, dropped);
    }
}
