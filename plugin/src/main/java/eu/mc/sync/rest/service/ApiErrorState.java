/*
 * Tracks whether the bot has rejected the API token and decides when a blocked caller may try
 * again. markAuthenticationFailed raises the flag and schedules the first probe,
 * hasAuthenticationFailed gates each call and lets one probe through per due time, and
 * recordSuccess lowers the flag. The flag is volatile so it can be read without a lock; the
 * timestamps and the backoff change only under this object's monitor.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.function.LongSupplier;

/**
 * The shared "has the bot rejected our token" flag. While it is raised, callers skip their API calls, except for
 * probes let through at backoff intervals.
 *
 * <p>The flag lowers by itself: the next call after the token is accepted again sees a success and
 * {@link #recordSuccess()} clears the flag.
 *
 * <p>The first rejection is logged as severe, repeats go to the debug log.
 */
public class ApiErrorState
{
	/** Backoff bounds for the probes. */
	static final long FIRST_PROBE_MS = 60_000L;
	static final long MAX_PROBE_MS = 300_000L;

	private final PlatformAdapter platform;
	/**
	 * Injectable time source; the public constructor uses the wall clock.
	 */
	private final LongSupplier clock;
	private volatile boolean authenticationFailed = false;
	private final BackoffPolicy probes = new BackoffPolicy(FIRST_PROBE_MS, MAX_PROBE_MS);
	/**
	 * Both fields are written only under the monitor and mean something only while the flag is
	 * raised.
	 */
	private long rejectedSince;
	private long nextProbeAt;

	public ApiErrorState(PlatformAdapter platform)
	{
		this(platform, System::currentTimeMillis);
	}

	ApiErrorState(PlatformAdapter platform, LongSupplier clock)
	{
		this.platform = platform;
		this.clock = clock;
	}

	/**
	 * The service rejected this bot's API token (HTTP 401). The flag lowers itself on the next successful call.
	 */
	public synchronized void markAuthenticationFailed()
	{
		long now = clock.getAsLong();
		// Only the first 401 of a rejection sets rejectedSince and resets the backoff; later ones
		// leave the probe time as hasAuthenticationFailed last set it.
		if (!authenticationFailed)
		{
			authenticationFailed = true;
			rejectedSince = now;

			probes.reset();
			nextProbeAt = now + probes.nextDelayMillis();

			if (platform != null)
			{
				platform.logSevere("MC-Sync: API token rejected (HTTP 401). Nothing is sent to or fetched from Discord until it is accepted again; trying again in "
						+ ApiOutage.duration(nextProbeAt - now) + ". If this persists, check api.token in the config.");
			}
		}
		else if (platform != null)
		{
			platform.logDebug("MC-Sync: API token still rejected (HTTP 401), next attempt in "
					+ ApiOutage.duration(Math.max(0, nextProbeAt - now)) + ".");
		}
	}

	/** A call succeeded, so the token is valid - lower the flag. */
	public void recordSuccess()
	{
		// Unsynchronised fast path, so the common healthy case never takes the lock.
		if (!authenticationFailed)
		{
			return;
		}

		long lasted;
		synchronized (this)
		{
			// Checked again under the lock, so that of several concurrent successes only one logs
			// the recovery.
			if (!authenticationFailed)
			{
				return;
			}
			authenticationFailed = false;
			probes.reset();
			lasted = clock.getAsLong() - rejectedSince;
		}

		// Logged outside the lock.
		if (platform != null)
		{
			platform.logInfo("MC-Sync: API token accepted again after " + ApiOutage.duration(lasted) + ", sync resumed.");
		}
	}

	/** Whether the bot currently rejects our token. Returns false once a probe is due, and schedules the next probe. */
	public boolean hasAuthenticationFailed()
	{
		if (!authenticationFailed)
		{
			return false;
		}

		synchronized (this)
		{
			if (!authenticationFailed)
			{
				return false;
			}

			long now = clock.getAsLong();
			if (now < nextProbeAt)
			{
				return true;
			}

			// Moving the probe time forward under the lock lets only one of several concurrent
			// callers through per due time; each later probe waits one more backoff step.
			nextProbeAt = now + probes.nextDelayMillis();

			//Let one call through as a probe.
			return false;
		}
	}

	/** The token is known to be rejected, independent of any probe being due. */
	public boolean isRejected()
	{
		return authenticationFailed;
	}

	/** The instant the token started failing, or 0 when it is not. */
	public synchronized long rejectedSince()
	{
		return authenticationFailed ? rejectedSince : 0L;
	}

	/**
	 * Time left before the next probe may be let through; 0 once it is due or when the token is not rejected.
	 *
	 * <p>Consumes nothing -- {@link #hasAuthenticationFailed()} is the one that lets a probe through.
	 */
	public synchronized long millisUntilProbe()
	{
		if (!authenticationFailed)
		{
			return 0L;
		}
		return Math.max(0, nextProbeAt - clock.getAsLong());
	}

	/** Forgets the rejection. The next failure is logged as severe again. */
	public synchronized void forgetRejection()
	{
		// Unlike recordSuccess, this logs nothing and also clears the timestamps.
		authenticationFailed = false;
		probes.reset();
		rejectedSince = 0;
		nextProbeAt = 0;
	}
}
