/*
 * Runs the event stream on one daemon worker that loops. While no token is configured or
 * authentication has failed, it only sleeps. Otherwise it builds a StreamSession, opens it, reads
 * until it ends, closes it, then sleeps for a computed delay. The state, session and running
 * fields are volatile because start, stop, reconnect and the getters run on other threads while
 * the worker writes them. stop and reconnect act by closing the published session, which ends a
 * blocked read, and by interrupting or notifying the sleeping worker. Delays come from a
 * BackoffPolicy that a session lasting at least STABLE_CONNECTION_MS, or a reconnect call, resets.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.stream.SessionOutcome;
import eu.mc.sync.rest.stream.StreamCursor;
import eu.mc.sync.rest.stream.StreamSession;
import eu.mc.sync.rest.stream.StreamState;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Keeps the event stream ({@code /api/v1/stream}) open.
 *
 * <p>One daemon thread owns the whole lifecycle: it opens a session, reads
 * until the socket ends, then reconnects on its own with jittered backoff.
 * Parsing and hand-over of the events happen in {@link StreamSession}.</p>
 */
public class StreamService {
	static final long INITIAL_RETRY_MS = 1_000L;
	static final long MAX_RETRY_MS = 60_000L;
	
	/**
	 * A session that stayed up at least this long counts as healthy, so the
	 * backoff starts over.
	 */
	static final long STABLE_CONNECTION_MS = 30_000L;
	
	/** Spreads reconnects after a healthy session across a short window. */
	static final long RECONNECT_SPREAD_MS = 20_000L;
	
	/** Retry interval after the server reported the stream as unsupported. */
	static final long UNSUPPORTED_RETRY_MS = 30L * 60L * 1000L;
	
	/** Sleep interval while the stream cannot run for local reasons. */
	static final long REJECTED_CHECK_MS = 15_000L;
	
	/**
	 * Fallback passed to Deadline.remainingMillis when stop joins the worker.
	 */
	static final long STOP_WAIT_MILLIS = 2_000L;
	
	private final PlatformAdapter platform;
	
	private final ApiErrorState errorState;
	
	private final Gson gson;
	
	private final HttpConnectionService connections;
	
	private final HttpResponseReader responseReader;
	
	private final DiscordMessageDispatcher dispatcher;
	
	private final RemoteCommandService commands;
	
	private final FileService files;
	
	private final BackoffPolicy backoff = new BackoffPolicy(INITIAL_RETRY_MS, MAX_RETRY_MS);
	
	/**
	 * Set by reconnect on any thread and consumed by the worker in nextDelayMillis, so the next
	 * backoff delay starts from the beginning.
	 */
	private volatile boolean resetBackoff;
	
	/**
	 * Shared by every session this service creates, so the resume position and failure counts
	 * carry over across reconnects.
	 */
	private final StreamCursor cursor = new StreamCursor();
	
	private final AtomicLong connects = new AtomicLong();
	
	private volatile StreamState state = StreamState.DISABLED;
	
	/**
	 * Cleared by stop; the worker checks it at the top of each iteration, before sleeping and
	 * between read lines.
	 */
	private volatile boolean running;
	
	/**
	 * Published before open so that stop and reconnect can close a session that is still
	 * connecting or reading; null between sessions.
	 */
	private volatile StreamSession session;
	
	/**
	 * Guarded by this; written only in start and stop.
	 */
	private Thread worker;
	
	private final Object wake = new Object();
	
	/**
	 * Guarded by wake. If reconnect runs while the worker is not sleeping, it stays true so that
	 * the next sleep returns at once; sleep clears it.
	 */
	private boolean wakeRequested;
	
	/**
	 * How long the next pause should be at least.  Taken from the server's
	 * {@code Retry-After} when it rejected a session.
	 */
	private long requestedWaitMillis;
	
	private final LongSupplier clock;
	
	private final Pause pause;
	
	public StreamService(PlatformAdapter platform,
						 ApiErrorState errorState,
						 Gson gson,
						 HttpConnectionService connections,
						 HttpResponseReader responseReader,
						 DiscordMessageDispatcher dispatcher,
						 RemoteCommandService commands) {
		this(platform, errorState, gson, connections, responseReader, dispatcher, commands, null);
	}
	
	/**
	 * @param files this bridge's {@link FileService}, or {@code null} when
	 *        file requests from the stream are not handled.
	 */
	public StreamService(PlatformAdapter platform,
						 ApiErrorState errorState,
						 Gson gson,
						 HttpConnectionService connections,
						 HttpResponseReader responseReader,
						 DiscordMessageDispatcher dispatcher,
						 RemoteCommandService commands,
						 FileService files) {
		this(platform, errorState, gson, connections, responseReader, dispatcher, commands, files,
				null, null);
	}
	
	StreamService(PlatformAdapter platform,
				  ApiErrorState errorState,
				  Gson gson,
				  HttpConnectionService connections,
				  HttpResponseReader responseReader,
				  DiscordMessageDispatcher dispatcher,
				  RemoteCommandService commands,
				  FileService files,
				  LongSupplier clock,
				  Pause pause) {
		// Without an injected clock, session durations use wall-clock time; the real sleep below
		// uses the system time in either case.
		this.clock = clock != null ? clock : new LongSupplier() {
			@Override
			public long getAsLong() {
				return System.currentTimeMillis();
			}
		};
		// A null pause selects the real wait on the wake monitor in sleep.
		this.pause = pause;
		
		this.platform = platform;
		this.errorState = errorState;
		this.gson = gson;
		this.connections = connections;
		this.responseReader = responseReader;
		this.dispatcher = dispatcher;
		this.commands = commands;
		this.files = files;
	}
	
	/**
	 * Synchronized with stop so the two cannot interleave; a second start while running does
	 * nothing, and CONNECTING is set before the thread runs so callers never see DISABLED in
	 * between.
	 */
	public synchronized void start() {
		if (running) {
			return;
		}
		
		running = true;
		state = StreamState.CONNECTING;
		worker = DaemonThreads.thread("stream", new Runnable() {
			@Override
			public void run() {
				loop();
			}
		});
		worker.start();
	}
	
	/**
	 * Stops for shutdown.  Returns {@code false} when the thread does not end
	 * in time.
	 */
	public boolean stop(Deadline deadline) {
		Thread stopping;
		
		// Clearing running and closing the session under the lock, then interrupting outside it,
		// reaches the worker whether it is connecting, reading or sleeping.
		synchronized (this) {
			running = false;
			state = StreamState.DISABLED;
			
			StreamSession open = session;
			
			if (open != null) {
				open.close();
			}
			
			stopping = worker;
			worker = null;
		}
		
		if (stopping == null) {
			return true;
		}
		
		// The interrupt ends a wait in sleep, which then returns false and breaks the loop.
		stopping.interrupt();
		
		// When called on the worker itself, joining would wait on its own thread, so it returns at
		// once.
		if (stopping == Thread.currentThread()) {
			return true;
		}
		
		try {
			// join(0) would wait forever, so at least one millisecond is passed.
			stopping.join(Math.max(1L, deadline.remainingMillis(STOP_WAIT_MILLIS)));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		return !stopping.isAlive();
	}
	
	/**
	 * Drops the current session and wakes the loop, so it reconnects
	 * immediately with a fresh backoff.
	 */
	public void reconnect() {
		// Only the backoff path consumes this flag; after a healthy session the short random
		// spread is used instead, and the flag stays set for a later failure.
		resetBackoff = true;
		
		StreamSession open = session;
		
		if (open != null) {
			open.close();
		}
		
		// The notify ends a sleep in progress; the flag covers a worker that is not waiting yet.
		synchronized (wake) {
			wakeRequested = true;
			wake.notifyAll();
		}
	}
	
	public StreamState getState() {
		return state;
	}
	
	public boolean isConnected() {
		return state == StreamState.CONNECTED;
	}
	
	/** Events that were dropped after repeated failed hand-overs. */
	public long skippedEvents() {
		return cursor.skippedEvents();
	}
	
	/** How often this instance has been (re)connected, for diagnostics. */
	public long connectCount() {
		return connects.get();
	}
	
	private void loop() {
		while (running) {
			// Both checks below repeat every REJECTED_CHECK_MS without opening a connection or
			// touching the backoff.
			if (!ApiToken.isConfigured(platform.getApiToken())) {
				// Nothing to authenticate with until the token appears.
				state = StreamState.DISABLED;
				
				if (!sleep(REJECTED_CHECK_MS)) {
					break;
				}
				
				continue;
			}
			
			// An UNAUTHORIZED outcome sets this flag through stateFor, so later iterations wait
			// here instead of reconnecting.
			if (errorState.hasAuthenticationFailed()) {
				state = StreamState.UNAUTHORIZED;
				
				if (!sleep(REJECTED_CHECK_MS)) {
					break;
				}
				
				continue;
			}
			
			// Taken before open, so connect time counts towards STABLE_CONNECTION_MS.
			long startedAt = clock.getAsLong();
			boolean held = false;
			
			try {
				runSession();
			} catch (InterruptedIOException interrupted) {
				platform.logDebug("Event stream interrupted: " + interrupted.getMessage());
			} catch (IOException e) {
				platform.logDebug("Event stream disconnected: " + ApiOutage.describe(e));
			} catch (RuntimeException e) {
				// Keeps an unexpected error from ending the stream thread.
				// After a deliberate close it is only worth a debug line.
				StreamSession current = session;
				
				if (!running || (current != null && current.isClosed())) {
					platform.logDebug("Event stream closed: " + e);
				} else {
					platform.logSevere("Unexpected error in event stream", e);
				}
			} finally {
				// Runs on every exit path, so the session is cleared and closed and the state
				// leaves CONNECTED before the delay is computed.
				held = endSession(startedAt);
			}
			
			// A wait requested by the server may be longer than the computed
			// backoff.
			long delay = Math.max(nextDelayMillis(held), requestedWaitMillis);
			
			// Cleared so a server-requested wait applies to one pause only; for example, a backoff
			// of 4000 and a Retry-After of 120 give max(4000, 120000) = 120000 ms.
			requestedWaitMillis = 0L;
			
			// A false result from sleep means the worker was interrupted, normally by stop.
			if (!running || !sleep(delay)) {
				break;
			}
		}
		
		// Leaves DISABLED however the loop ended.
		state = StreamState.DISABLED;
	}
	
	/**
	 * A new StreamSession per attempt keeps per-connection state apart; only the cursor carries
	 * over.
	 */
	private void runSession() throws IOException {
		StreamSession current = new StreamSession(platform, errorState, gson, connections,
				responseReader, dispatcher, cursor, commands, files);
		
		session = current;
		
		// May throw InterruptedIOException when stop or reconnect closed the session during
		// connect.
		SessionOutcome outcome = current.open();
		
		if (outcome != SessionOutcome.CONNECTED) {
			// Non-zero only after a REJECTED outcome; the loop waits the larger of this and the
			// computed delay.
			requestedWaitMillis = current.retryAfterMillis();
			state = stateFor(outcome);
			
			return;
		}
		
		state = StreamState.CONNECTED;
		connects.incrementAndGet();
		platform.logDebug("Event stream connected (" + ApiEndpoints.STREAM + ")");
		
		// The running check stops reading between lines, while a read already blocked on the
		// socket ends only when the session is closed.
		current.readUntilClosed(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return running;
			}
		});
	}
	
	/**
	 * Ends the current session and says whether it counts as healthy.  A
	 * healthy session resets the backoff, so a brief outage does not leave the
	 * next reconnect waiting out the full capped delay.
	 */
	private boolean endSession(long startedAt) {
		// Must run before the state leaves CONNECTED below. Example: a session connected at 0 and
		// ending at 45000 gives 45000 >= 30000, so it counts as held.
		boolean held = state == StreamState.CONNECTED
				&& clock.getAsLong() - startedAt >= STABLE_CONNECTION_MS;
		
		if (held) {
			backoff.reset();
		}
		
		StreamSession open = session;
		
		session = null;
		
		if (open != null) {
			open.close();
		}
		
		// Rejection states such as UNAUTHORIZED and UNSUPPORTED are kept, so that nextDelayMillis
		// and getState still see them.
		if (state == StreamState.CONNECTED) {
			state = StreamState.CONNECTING;
		}
		
		return held;
	}
	
	private long nextDelayMillis(boolean held) {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		
		// Gives between 30 and 60 minutes: with nextDouble 0.5 the delay is 1800000 + 900000 =
		// 2700000 ms.
		if (state == StreamState.UNSUPPORTED) {
			return UNSUPPORTED_RETRY_MS + (long) (random.nextDouble() * UNSUPPORTED_RETRY_MS);
		}
		
		if (held) {
			// A random 0 to 20 seconds spreads out clients that lost a healthy stream together;
			// endSession has already reset the backoff.
			return (long) (random.nextDouble() * RECONNECT_SPREAD_MS);
		}
		
		if (resetBackoff) {
			resetBackoff = false;
			backoff.reset();
		}
		
		return backoff.nextDelayMillis();
	}
	
	private StreamState stateFor(SessionOutcome outcome) {
		switch (outcome) {
			case UNAUTHORIZED:
				// Recorded in ApiErrorState so that the loop's authentication check pauses further
				// attempts.
				errorState.markAuthenticationFailed();
				return StreamState.UNAUTHORIZED;
			case UNSUPPORTED:
				return StreamState.UNSUPPORTED;
			default:
				// Any other non-connected outcome, REJECTED included, keeps retrying with backoff.
				return StreamState.CONNECTING;
		}
	}
	
	/**
	 * Returns true after the full time or an early wake from reconnect, and false only on
	 * interrupt.
	 */
	boolean sleep(long millis) {
		if (pause != null) {
			return pause.sleep(millis);
		}
		
		try {
			synchronized (wake) {
				// A fixed end time guards against spurious wakeups, because each wait uses only
				// the time still left.
				long until = System.currentTimeMillis() + millis;
				
				long left = millis;
				
				while (!wakeRequested && left > 0L) {
					wake.wait(left);
					
					left = until - System.currentTimeMillis();
				}
				
				// Consumes the wake, so one reconnect call cuts short one sleep.
				wakeRequested = false;
			}
			
			return true;
		} catch (InterruptedException e) {
			// Restores the interrupt status for the caller; the loop then exits.
			Thread.currentThread().interrupt();
			
			return false;
		}
	}
	
	/**
	 * Replaces the real sleep, for example in tests.
	 */
	interface Pause {
		boolean sleep(long millis);
	}
}
