/*
 * Throttles the log for one failing operation. Each instance follows one run of failures,
 * identified by a signature made of the exception class and message. failed either starts a new
 * outage, adds a debug line, or writes a reminder once REMIND_AFTER_MS has passed since the last
 * severe line. recovered closes the outage with its length and attempt count. The static duration
 * helper also formats ApiErrorState's messages.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Keeps a repeated failure out of the log once it is reported.
 *
 * <p>The first failure of an outage is logged with its reason, repeats go to the debug log, and after
 * {@link #REMIND_AFTER_MS} a reminder line states how long it has lasted and how many attempts failed. The recovery is
 * logged with the outage's length and number of failed attempts. A failure with a different cause starts a new outage.
 */
public final class ApiOutage
{
	/** Minimum time between two severe lines of the same outage. */
	static final long REMIND_AFTER_MS = 5L * 60L * 1000L;

	/** The API host, for the cause lines. */
	private static final String HOST = hostOf(ApiEndpoints.BASE_URL);

	private final PlatformAdapter platform;
	/**
	 * Name of the operation, put into every log line.
	 */
	private final String what;

	//Cause of the outage now running, and when it started. Null while the service is healthy.
	private String signature;
	private long startedAt;
	private long lastLineAt;
	/**
	 * Failed calls in the current outage, counting the first one.
	 */
	private int attempts;

	public ApiOutage(PlatformAdapter platform, String what)
	{
		this.platform = platform;
		this.what = what;
	}

	/** A call failed, and why. */
	public synchronized void failed(Throwable cause)
	{
		failed(signatureOf(cause), describe(cause));
	}

	/** The general form, for failures which are not a thrown exception. */
	public synchronized void failed(String signature, String reason)
	{
		long now = System.currentTimeMillis();

		// A null current signature never equals the new one, so the first failure after a recovery
		// always starts a new outage.
		if (!signature.equals(this.signature))
		{
			this.signature = signature;
			this.startedAt = now;
			this.lastLineAt = now;
			this.attempts = 1;
			platform.logSevere("MC-Sync: " + what + " failed: " + reason
					+ ". Further failures will not be logged until it recovers.");
			return;
		}

		attempts++;
		// Example: failures at 0, 1 and 4 minutes give one severe line and two debug lines. A
		// failure at 6 minutes writes a reminder with 4 attempts and restarts the five-minute
		// window from there.
		if (now - lastLineAt < REMIND_AFTER_MS)
		{
			platform.logDebug("MC-Sync: " + what + " failed again: " + reason);
			return;
		}

		lastLineAt = now;
		platform.logSevere("MC-Sync: " + what + " still failing after " + ApiOutage.duration(now - startedAt)
				+ " (" + attempts + " attempts): " + reason);
	}

	/** A call succeeded. Logs the outage's length if one was running. */
	public synchronized void recovered()
	{
		if (signature == null)
		{
			return;
		}

		long lasted = System.currentTimeMillis() - startedAt;
		int failed = attempts;
		// startedAt and lastLineAt are left as they are; the next failure overwrites them, because
		// a null signature always starts a new outage.
		signature = null;
		attempts = 0;

		platform.logInfo("MC-Sync: " + what + " recovered after " + ApiOutage.duration(lasted)
				+ " (" + failed + " failed " + (failed == 1 ? "attempt" : "attempts") + ").");
	}

	public synchronized boolean isFailing()
	{
		return signature != null;
	}

	/** One sentence on why a call failed. */
	public static String describe(Throwable cause)
	{
		if (cause == null)
		{
			return "unknown cause";
		}
		String host = HOST;
		String detail = detailOf(cause);

		//Subclasses of SocketException are checked before SocketException itself.
		if (cause instanceof UnknownHostException)
		{
			return host + " could not be resolved (DNS lookup failed)";
		}
		if (cause instanceof NoRouteToHostException)
		{
			return "no route to " + host + " (check firewall)";
		}
		if (cause instanceof ConnectException)
		{
			return "could not connect to " + host + " (" + detail + ")";
		}
		if (cause instanceof SocketTimeoutException)
		{
			return "connection to " + host + " timed out (" + detail + ")";
		}
		if (cause instanceof SSLException)
		{
			return "SSL error connecting to " + host + " (" + detail + "). Check that Java is up to date";
		}
		if (cause instanceof SocketException)
		{
			return "connection to " + host + " lost (" + detail + ")";
		}
		// Any other exception is named by its message and its simple class name.
		return detail + " (" + cause.getClass().getSimpleName() + ")";
	}

	private static String detailOf(Throwable cause)
	{
		String message = cause.getMessage();

		return message == null || message.trim().isEmpty()
				? cause.getClass().getSimpleName()
				: message.trim();
	}

	/**
	 * What decides a new outage: exception class and message.
	 */
	private static String signatureOf(Throwable cause)
	{
		if (cause == null)
		{
			return "unknown";
		}
		// The message is part of the signature, so two failures of the same class with different
		// messages count as separate outages.
		return cause.getClass().getName() + ": " + cause.getMessage();
	}

	/** Seconds below 90 seconds, minutes below 90 minutes, hours above. */
	static String duration(long millis)
	{
		// Negative input becomes 0. Examples: 89999 ms gives 89 seconds, 600000 ms gives 10
		// minutes, and 5400000 ms reaches 90 minutes and gives 1 hour.
		long seconds = Math.max(0L, millis / 1000L);
		if (seconds < 90L)
		{
			return seconds + (seconds == 1L ? " second" : " seconds");
		}

		long minutes = seconds / 60L;
		if (minutes < 90L)
		{
			return minutes + (minutes == 1L ? " minute" : " minutes");
		}

		long hours = minutes / 60L;
		return hours + (hours == 1L ? " hour" : " hours");
	}

	private static String hostOf(String url)
	{
		try
		{
			String host = URI.create(url).getHost();
			// getHost is null for an address without a host part; in that case the whole address
			// is used.
			return host != null ? host : url;
		}
		catch (RuntimeException e)
		{
			//Fall back to the raw address.
			return url;
		}
	}
}
