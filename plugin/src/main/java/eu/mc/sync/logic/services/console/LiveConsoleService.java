/*
 * Streams server log lines to a remote viewer while a watch window is open. start hooks the tap
 * that fills the buffer and runs tick every two seconds on a daemon thread. open extends the
 * watch, and tick drains the buffer into Upload, backing off after failures. enabled is written by
 * caller threads and read by the ticker; of the methods here only tick changes wasOpen and
 * skipTicks.
 */
package eu.mc.sync.logic.services.console;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.DataAccessLog;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class LiveConsoleService implements ConsoleWindow {

	/** How often the ticker wakes up. */
	static final int TICK_SECONDS = 2;
	/** Ticks to skip after a failed delivery. */
	static final int TICKS_AFTER_FAILURE = 5;

	private final PlatformAdapter platform;
	private final ConsoleBuffer buffer = new ConsoleBuffer();
	private final ConsoleTap tap = new ConsoleTap(buffer);
	private final ConsoleWatch watch = new ConsoleWatch();
	private final Upload upload;
	private final DataAccessLog access;

	private ScheduledExecutorService ticker;
	private volatile boolean enabled;
	private boolean wasOpen;
	private int skipTicks;

	public LiveConsoleService(PlatformAdapter platform, Upload upload) {
		this(platform, upload, new DataAccessLog(platform));
	}

	LiveConsoleService(PlatformAdapter platform, Upload upload, DataAccessLog access) {
		this.platform = platform;
		this.upload = upload;
		this.access = access;
	}

	public void start() {
		if (!platform.isLiveConsoleEnabled()) {
			platform.logDebug("Live console disabled in config.");
			return;
		}
		if (!tap.attach()) {
			platform.logInfo("Live console not available: could not hook into the server's logger.");
			return;
		}
		enabled = true;
		ticker = Executors.newSingleThreadScheduledExecutor(DaemonThreads.factory("mc-sync-console"));
		ticker.scheduleWithFixedDelay(this::tick, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
	}

	public void shutdown() {
		enabled = false;
		tap.detach();
		if (ticker != null) {
			ticker.shutdownNow();
			ticker = null;
		}
	}

	@Override
	public void open(int seconds) {
		if (!enabled) return;
		// Only an open on a closed watch logs an access entry; extending an open window logs
		// nothing.
		var fresh = !watch.isOpen();
		watch.open(seconds);
		if (fresh) access.consoleOpened();
	}

	@Override
	public boolean isAvailable() {
		return enabled && tap.isAttached();
	}

	public int watchedForSeconds() {
		return watch.remainingSeconds();
	}

	void tick() {
		try {
			var open = watch.isOpen();
			// On the closed-to-open transition the buffer's record of dropped lines is reset, so a
			// new viewing starts without old losses.
			if (open && !wasOpen) {
				buffer.forgetDropped();
			}
			wasOpen = open;
			if (!open || !enabled) return;
			if (skipTicks > 0) {
				skipTicks--;
				return;
			}
			var batch = buffer.drain();
			if (batch.isEmpty()) return;
			// A failed send pauses delivery for five ticks, about ten seconds at the two-second
			// delay, and the batch is passed to buffer.lost.
			if (!upload.send(batch)) {
				skipTicks = TICKS_AFTER_FAILURE;
				buffer.lost(batch);
			}
		} catch (RuntimeException e) {
			// Catching here keeps the task scheduled, since a scheduled executor cancels later
			// runs after an uncaught exception.
			platform.logDebug("Live console turn failed: " + e.getMessage());
		}
	}

	/** Sends one batch to the server. Returns whether it was delivered. */
	public interface Upload {

		boolean send(ConsoleBuffer.Batch batch);
	}
}
