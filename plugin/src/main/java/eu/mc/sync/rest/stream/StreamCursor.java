/*
 * Updated from the stream thread and read for diagnostics. lastEventId and skipped are volatile so
 * they can be read without the lock, while failingSeq and failures change only under the instance
 * lock.
 */
package eu.mc.sync.rest.stream;

/**
 * Tracks the position of the event stream and gives up on an event whose
 * hand-over keeps failing, so that it cannot block everything behind it.
 */
public final class StreamCursor {
	/** After this many failed hand-overs of the same seq, the event is dropped. */
	public static final int MAX_HAND_OVER_ATTEMPTS = 3;
	
	private volatile String lastEventId;
	
	private Long failingSeq;
	
	private int failures;
	
	private volatile long skipped;
	
	/** The most recently accepted cursor, or {@code null} on the very first connect. */
	public String lastEventId() {
		return lastEventId;
	}
	
	/** Records a successfully handed over event. */
	public synchronized void remember(Long seq) {
		if (seq == null) {
			return;
		}
		
		lastEventId = String.valueOf(seq);
		
		// A success at or past the failing seq ends its failure streak; a success at an earlier
		// seq leaves the count running.
		if (failingSeq != null && seq >= failingSeq) {
			failingSeq = null;
			failures = 0;
		}
	}
	
	/**
	 * Sets the cursor only when none is known yet, without touching failure
	 * accounting.
	 */
	public synchronized void rememberBaseline(Long seq) {
		if (seq != null && lastEventId == null) {
			lastEventId = String.valueOf(seq);
		}
	}
	
	/**
	 * Records a failed hand-over.
	 *
	 * @return {@code true} when the same event has failed often enough that
	 *         it should be skipped instead of redelivered.
	 */
	public synchronized boolean handOverFailed(Long seq) {
		// Example: seq 7 fails three times in a row, counting 1, 2, 3; the third call returns
		// true, counts a skip and moves the cursor to 7. A different seq in between restarts the
		// count at 1.
		boolean same = failures > 0 && (seq == null ? failingSeq == null : seq.equals(failingSeq));
		
		if (same) {
			failures++;
		} else {
			failingSeq = seq;
			failures = 1;
		}
		
		if (failures < MAX_HAND_OVER_ATTEMPTS) {
			return false;
		}
		
		failingSeq = null;
		failures = 0;
		
		// An event without a seq leaves the cursor where it is.
		skipped++;
		
		if (seq != null) {
			lastEventId = String.valueOf(seq);
		}
		
		return true;
	}
	
	/**
	 * Events that were dropped after {@link #MAX_HAND_OVER_ATTEMPTS} tries.
	 */
	public long skippedEvents() {
		return skipped;
	}
}
