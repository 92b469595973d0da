/*
 * Keeps process-wide static knowledge about the bot server, filled in from response headers by
 * observe and from stream data by observeHeartbeat. Request code asks allowsCompressedRequests and
 * allowsLongPoll before it uses a feature. The disable methods switch a feature off for an hour,
 * whatever version has been seen. The stream takes its read timeout from streamReadTimeoutMillis.
 * All state lives in volatile fields, and reset clears it.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.logic.services.command.BotClock;

import java.net.HttpURLConnection;

/**
 * What this client may do against the bot server it talks to at this moment: the highest protocol version the bot
 * advertised, features that were recently rejected, and the heartbeat interval of the stream.
 */
public final class ApiCapabilities
{
	/** The version that introduced gzip request bodies. */
	static final int PROTOCOL_WITH_COMPRESSION = 2;

	/** The version from which the bot serves a long-poll. */
	static final int PROTOCOL_WITH_LONG_POLL = 4;

	/** The heartbeat interval assumed until the bot advertises one. */
	static final int DEFAULT_HEARTBEAT_SECONDS = 25;

	/** Missed heartbeats accepted before the stream read times out. */
	static final int MISSED_HEARTBEATS_TOLERATED = 2;

	/** Slack on top of the expected intervals. */
	static final int SLACK_SECONDS = 20;

	/** Bounds of the stream read timeout. */
	static final int MIN_STREAM_READ_TIMEOUT_MS = 30_000;
	static final int MAX_STREAM_READ_TIMEOUT_MS = 300_000;

	/** How long a rejected feature stays unused before it is tried again. */
	static final long DOWNGRADE_MILLIS = 60L * 60L * 1000L;

	/** The highest version seen so far. */
	private static volatile int protocolVersion = 0;

	/** Last moment compressed requests were disabled, or 0. */
	private static volatile long compressedRequestsRejectedAt = 0L;

	/** Last moment long-polling was disabled, or 0. */
	private static volatile long longPollIgnoredAt = 0L;

	/** The interval the bot last advertised, in seconds. */
	private static volatile int heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;

	private ApiCapabilities()
	{
	}

	/**
	 * Records what the bot advertised in the response headers, and passes the response to {@link BotClock}.
	 */
	public static void observe(HttpURLConnection connection)
	{
		BotClock.shared().observe(connection);

		String header = connection.getHeaderField("X-MCSync-Protocol");
		if (header == null)
		{
			return;
		}
		try
		{
			int seen = Integer.parseInt(header.trim());
			if (seen > protocolVersion)
			{
				protocolVersion = seen;
			}
		}
		catch (NumberFormatException ignored)
		{
			//A malformed header tells nothing; keep what is already known.
		}
	}

	/**
	 * Whether a request body may be sent gzipped: the bot advertised support and it has not been disabled recently.
	 */
	public static boolean allowsCompressedRequests()
	{
		return allowsCompressedRequests(System.currentTimeMillis());
	}

	static boolean allowsCompressedRequests(long now)
	{
		// Example: with version 3 and compression disabled 30 minutes ago this gives false; 61
		// minutes after disabling it gives true again.
		return !downgraded(compressedRequestsRejectedAt, now) && protocolVersion >= PROTOCOL_WITH_COMPRESSION;
	}

	/** Stops sending gzip bodies for {@link #DOWNGRADE_MILLIS}. */
	public static void disableCompressedRequests()
	{
		compressedRequestsRejectedAt = System.currentTimeMillis();
	}

	/**
	 * Whether a long-poll may be used: the bot advertised {@link #PROTOCOL_WITH_LONG_POLL} and it has not been disabled
	 * within the last {@link #DOWNGRADE_MILLIS}.
	 */
	public static boolean allowsLongPoll()
	{
		return allowsLongPoll(System.currentTimeMillis());
	}

	static boolean allowsLongPoll(long now)
	{
		return !downgraded(longPollIgnoredAt, now) && protocolVersion >= PROTOCOL_WITH_LONG_POLL;
	}

	/** Stops long-polling for {@link #DOWNGRADE_MILLIS}. */
	public static void disableLongPoll()
	{
		longPollIgnoredAt = System.currentTimeMillis();
	}

	private static boolean downgraded(long since, long now)
	{
		// 0 means the feature was never disabled; otherwise it stays off while fewer than
		// DOWNGRADE_MILLIS have passed.
		return since != 0L && now - since < DOWNGRADE_MILLIS;
	}

	/** Adopts a positive heartbeat interval advertised by the bot. */
	public static void observeHeartbeat(Integer seconds)
	{
		// Null, zero and negative values leave the current interval in place.
		if (seconds != null && seconds > 0)
		{
			heartbeatSeconds = seconds;
		}
	}

	/**
	 * The read deadline for a live stream: {@value #MISSED_HEARTBEATS_TOLERATED} heartbeat intervals plus slack,
	 * clamped to the allowed range.
	 */
	public static int streamReadTimeoutMillis()
	{
		// Long arithmetic keeps a very large advertised interval from overflowing before the
		// clamp. Examples: the default 25 s gives 25*2+20 = 70 s, so 70000 ms; 5 s gives 30 s, so
		// 30000 ms; 200 s gives 420 s, clamped to 300000 ms.
		long seconds = (long) heartbeatSeconds * MISSED_HEARTBEATS_TOLERATED + SLACK_SECONDS;
		long millis = Math.max(MIN_STREAM_READ_TIMEOUT_MS, Math.min(MAX_STREAM_READ_TIMEOUT_MS, seconds * 1_000L));
		return (int) millis;
	}

	/** The version the bot advertised, or 0 when it has advertised none yet. */
	public static int getProtocolVersion()
	{
		return protocolVersion;
	}

	/** Forgets everything that was seen. */
	public static void reset()
	{
		// Restores the startup state, so gzip and long-poll are refused until a version header is
		// seen again.
		protocolVersion = 0;
		compressedRequestsRejectedAt = 0L;
		longPollIgnoredAt = 0L;
		heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;
	}
}
