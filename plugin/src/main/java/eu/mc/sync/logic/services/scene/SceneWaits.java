/*
 * Defers scene captures until their source reports ready or a tick deadline passes, while keeping
 * each player's captures and later events in arrival order. capture() and then() either act at
 * once or append to a single waiting list guarded by the object's lock. tick() runs from callbacks
 * requested through Ticks, advances the shared clock and releases what is due, and flush() drains
 * everything. Scan, callback and event failures go to Failures and are not rethrown.
 */
package eu.mc.sync.logic.services.scene;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Holds surroundings captures back until they are ready or their deadline passes, and keeps
 *  events queued behind a held capture for the same player so order survives.
 *
 *  <p>Waits are re-checked once per scheduled tick, in arrival order. When no next tick can be
 *  scheduled, everything still waiting runs at once. */
public final class SceneWaits {

	public interface Ticks {

		boolean runNextTick(Runnable task);
	}

	public interface Failures {

		void failed(Throwable e);
	}

	public interface Done {

		void done(Surroundings surroundings);
	}

	/** The longest a capture waits to become ready, in ticks. */
	public static final int MAX_WAIT_TICKS = 40;

	/**
	 * Holds either a capture with its callback or a plain event; a null player becomes "", so all
	 * null-player entries share one queue.
	 */
	private static final class Entry {
		final String player;
		final SceneCapture capture;
		final Done done;
		final Runnable event;
		final long deadline;

		Entry(String player, SceneCapture capture, Done done, Runnable event, long deadline) {
			this.player = player == null ? "" : player;
			this.capture = capture;
			this.done = done;
			this.event = event;
			this.deadline = deadline;
		}
	}

	private final Ticks ticks;
	private final Failures failures;
	private final List<Entry> waiting = new ArrayList<>();
	/** Re-checks counted on the shared tick: the deadline's clock. */
	private long tick;
	/**
	 * True while a tick callback is pending, so at most one is requested at a time.
	 */
	private boolean scheduled;
	/** Set once flushed; captures then no longer wait to become ready. */
	private boolean stopped;

	public SceneWaits(Ticks ticks, Failures failures) {
		this.ticks = ticks;
		this.failures = failures;
	}

	/** Runs the capture once it is ready or its deadline passes and hands the surroundings to
	 *  done, or null when the scan fails. Holds it back while an earlier entry for the same
	 *  player is still pending. */
	public void capture(String player, SceneCapture capture, Done done) {
		synchronized (this) {
			// A player with anything queued always queues, even when the capture is ready, so it
			// cannot overtake; otherwise it waits only if not ready and a tick can be scheduled.
			// Example: an entry added at tick 5 is released at the latest when the clock reaches
			// 45.
			if (holds(player) || (!stopped && !isReady(capture) && schedule())) {
				waiting.add(new Entry(player, capture, done, null, tick + MAX_WAIT_TICKS));
				return;
			}
		}
		// Nothing to wait for, or no tick to wait on: scan now.
		finish(capture, done);
	}

	/** Runs the event now or behind the captures still holding up the same player. */
	public void then(String player, Runnable event) {
		synchronized (this) {
			if (holds(player)) {
				waiting.add(new Entry(player, null, null, event, 0));
				return;
			}
		}
		run(event);
	}

	void tick() {
		synchronized (this) {
			// Clearing scheduled first lets schedule() request the following tick.
			scheduled = false;
			tick++;
			release(false);
			// Without a next tick nothing would re-check the rest, so it all runs now.
			if (!waiting.isEmpty() && (stopped || !schedule())) {
				release(true);
			}
		}
	}

	/** Runs everything still waiting and takes no more. */
	public void flush() {
		synchronized (this) {
			stopped = true;
			// After this, capture() scans at once whenever the player has nothing queued.
			release(true);
		}
	}

	synchronized int waiting() {
		return waiting.size();
	}

	/** Caller holds the lock. True when an earlier entry for the player is still pending, so a
	 *  later one must not jump ahead. */
	private boolean holds(String player) {
		if (waiting.isEmpty()) {
			return false;
		}
		String key = player == null ? "" : player;
		for (Entry entry : waiting) {
			if (entry.player.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/** Caller holds the lock. Asks for a next tick unless one is already scheduled; true when
	 *  one is. */
	private boolean schedule() {
		if (scheduled) {
			return true;
		}
		// A runNextTick that throws counts as no tick, so callers scan or release immediately
		// instead.
		try {
			scheduled = ticks.runNextTick(new Runnable() {
				@Override
				public void run() {
					SceneWaits.this.tick();
				}
			});
		} catch (RuntimeException e) {
			scheduled = false;
		}
		return scheduled;
	}

	/** Caller holds the lock. Walks the waits in order so two entries for one player keep theirs;
	 *  one still waiting blocks the rest of its player's queue for this round. */
	private void release(boolean everything) {
		// Example: with [A not ready, A event, B ready], A's capture stays, A's event is skipped
		// as blocked, and B is scanned. A capture at or past its deadline is released even if it
		// is not ready.
		Set<String> blocked = null;
		int i = 0;
		while (i < waiting.size()) {
			Entry entry = waiting.get(i);
			if (blocked != null && blocked.contains(entry.player)) {
				i++;
				continue;
			}
			if (entry.capture != null && !everything && tick < entry.deadline
				&& !isReady(entry.capture)) {
				if (blocked == null) {
					blocked = new HashSet<String>();
				}
				blocked.add(entry.player);
				i++;
				continue;
			}
			waiting.remove(i);
			if (entry.capture != null) {
				finish(entry.capture, entry.done);
			} else {
				run(entry.event);
			}
		}
	}

	/**
	 * Both RuntimeException and LinkageError from ready() count as ready; any other throwable
	 * propagates to the caller.
	 */
	private boolean isReady(SceneCapture capture) {
		try {
			return capture.ready();
		} catch (RuntimeException e) {
			return true; // Let the scan say no in full.
		} catch (LinkageError e) {
			return true;
		}
	}

	/**
	 * A failed scan still calls done, with null; failures from both scan and done are reported and
	 * not rethrown.
	 */
	private void finish(SceneCapture capture, Done done) {
		Surroundings surroundings = null;
		try {
			surroundings = capture.scan();
		} catch (RuntimeException e) {
			failures.failed(e);
		} catch (LinkageError e) {
			failures.failed(e);
		}
		try {
			done.done(surroundings);
		} catch (RuntimeException e) {
			failures.failed(e);
		}
	}

	/**
	 * Only RuntimeException is caught; an Error from the event propagates.
	 */
	private void run(Runnable event) {
		try {
			event.run();
		} catch (RuntimeException e) {
			failures.failed(e);
		}
	}
}
