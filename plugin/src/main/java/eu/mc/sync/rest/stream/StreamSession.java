/*
 * Drives one stream connection in two steps. open makes the HTTP request with the cursor's last
 * event id and classifies the status. readUntilClosed then splits the body into lines, feeds them
 * to an SseParser and hands each finished payload to handOver. handOver parses the JSON, routes
 * the event through handle, and advances the shared StreamCursor only after routing succeeded; a
 * failed hand-over throws so the caller reconnects. close may run on another thread at any time,
 * which the volatile fields and the order of writes in open and close account for.
 */
package eu.mc.sync.rest.stream;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.mc.sync.logic.model.rest.StreamEventTO;
import eu.mc.sync.logic.services.command.BotClock;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCapabilities;
import eu.mc.sync.rest.service.ApiEndpoints;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Maintains exactly one stream connection from {@code open} to the first
 * read that ends.
 *
 * <p>It hands {@code message} events to {@link DiscordMessageDispatcher},
 * commands to {@link RemoteCommandService} and file requests to
 * {@link FileService}.  It feeds {@link ApiCapabilities} from the hello and
 * keeps {@link ApiErrorState} up to date.</p>
 *
 * <p>The HTTP round trip is kept separate from the blocking read so that
 * {@link eu.mc.sync.rest.service.StreamService} can tell a server rejection
 * from a refused connection.</p>
 */
public final class StreamSession {
	private final PlatformAdapter platform;
	
	private final ApiErrorState errorState;
	
	private final Gson gson;
	
	private final HttpConnectionService connections;
	
	private final HttpResponseReader responseReader;
	
	private final DiscordMessageDispatcher dispatcher;
	
	private final StreamCursor cursor;
	
	private final RemoteCommandService commands;
	
	private final FileService files;
	
	/** Upper bound for a server-provided reconnect delay.  Ten minutes. */
	static final long MAX_RETRY_AFTER_MS = 10L * 60L * 1000L;
	
	/**
	 * Null before open and after close; both open and close clear it.
	 */
	private volatile HttpURLConnection connection;
	
	private volatile boolean closed;
	
	/**
	 * Written only in open, for REJECTED outcomes; otherwise it stays zero.
	 */
	private long retryAfterMillis;
	
	public StreamSession(PlatformAdapter platform,
						 ApiErrorState errorState,
						 Gson gson,
						 HttpConnectionService connections,
						 HttpResponseReader responseReader,
						 DiscordMessageDispatcher dispatcher,
						 StreamCursor cursor,
						 RemoteCommandService commands) {
		this(platform, errorState, gson, connections, responseReader, dispatcher, cursor, commands, null);
	}
	
	/**
	 * @param files this bridge's {@link FileService}, or {@code null} when
	 *        file requests are not handled; a {@code files} event is then
	 *        ignored.
	 */
	public StreamSession(PlatformAdapter platform,
						 ApiErrorState errorState,
						 Gson gson,
						 HttpConnectionService connections,
						 HttpResponseReader responseReader,
						 DiscordMessageDispatcher dispatcher,
						 StreamCursor cursor,
						 RemoteCommandService commands,
						 FileService files) {
		this.platform = platform;
		this.errorState = errorState;
		this.gson = gson;
		this.connections = connections;
		this.responseReader = responseReader;
		this.dispatcher = dispatcher;
		this.cursor = cursor;
		this.commands = commands;
		this.files = files;
	}
	
	/**
	 * Performs the HTTP round trip and classifies the response.
	 */
	public SessionOutcome open() throws IOException {
		// Passing the cursor's last event id lets the connection resume after the last remembered
		// event.
		HttpURLConnection opened = connections.createStreamConnection(url(), cursor.lastEventId());
		
		connection = opened;
		
		if (closed) {
			// close() may have run before the assignment above.  In that case
			// it saw a null connection and left this one open.
			connection = null;
			opened.disconnect();
			
			throw new InterruptedIOException("Event stream closed while connecting");
		}
		
		int responseCode = opened.getResponseCode();
		
		BotClock.shared().observe(opened);
		
		SessionOutcome outcome = SessionOutcome.of(responseCode);
		
		if (outcome == SessionOutcome.REJECTED) {
			// Only a REJECTED outcome reads Retry-After; StreamService then waits at least this
			// long.
			retryAfterMillis = retryAfterMillis(opened.getHeaderField("Retry-After"));
		}
		
		if (outcome != SessionOutcome.CONNECTED) {
			logRejection(responseCode, outcome);
		} else {
			// The token was accepted.
			errorState.recordSuccess();
		}
		
		return outcome;
	}
	
	/**
	 * How long to wait before retrying a rejected session, capped at
	 * {@link #MAX_RETRY_AFTER_MS}.  Zero when the header is absent, and
	 * whenever the outcome was not a rejection.
	 */
	public long retryAfterMillis() {
		return retryAfterMillis;
	}
	
	/**
	 * Reads a {@code Retry-After} header given in seconds.  Anything that is
	 * not a number yields zero.
	 */
	public static long retryAfterMillis(String header) {
		if (header == null || header.trim().isEmpty()) {
			return 0L;
		}
		
		try {
			// Examples: 120 gives 120000 ms, 900 is capped at 600000, -5 becomes 0, and an
			// HTTP-date value fails to parse and gives 0.
			long seconds = Long.parseLong(header.trim());
			
			return Math.max(0L, Math.min(seconds * 1000L, MAX_RETRY_AFTER_MS));
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
	
	/**
	 * Reads frames until the socket ends or {@code keepReading} turns false.
	 * Throws the read error so that the caller can log the cause.
	 */
	public void readUntilClosed(BooleanSupplier keepReading) throws IOException {
		HttpURLConnection open = connection;
		
		if (open == null) {
			return;
		}
		
		// The body is decoded as UTF-8, which text/event-stream uses.
		BufferedReader reader = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8));
		
		try {
			SseParser parser = new SseParser();
			
			String line;
			
			// keepReading is checked before each line, so a stop is noticed between lines; a read
			// already blocked ends when close disconnects.
			while (keepReading.getAsBoolean() && (line = readLine(reader)) != null) {
				String payload = parser.feed(line);
				
				if (payload != null) {
					handOver(payload);
				}
			}
		} finally {
			// The reader is closed on every path, including when handOver throws.
			reader.close();
		}
	}
	
	/**
	 * Reads one line, honouring CRLF, LF and lone CR as line terminators.
	 *
	 * <p>Bounded like the data field: characters beyond
	 * {@link SseParser#MAX_EVENT_CHARS} are consumed but not kept.</p>
	 */
	static String readLine(BufferedReader reader) throws IOException {
		StringBuilder line = new StringBuilder();
		
		int ch;
		
		while ((ch = reader.read()) != -1) {
			if (ch == '\n') {
				break;
			}
			
			if (ch == '\r') {
				// mark(1) lets the one peeked character be put back with reset.
				reader.mark(1);
				
				// A CRLF terminator must not show up as an empty line right
				// after it.  A CR followed by anything else is a terminator
				// of its own.
				if (reader.read() != '\n') {
					// For a, then CR, CR, then b: the second CR is put back, and the next call
					// reads it as an empty line, which ends an event in the parser.
					reader.reset();
				}
				
				break;
			}
			
			// Past the limit, characters are still read so the next line starts at the right
			// place, but the parser sees only the truncated line.
			if (line.length() < SseParser.MAX_EVENT_CHARS) {
				line.append((char) ch);
			}
		}
		
		// End of stream with nothing buffered is not an empty line but the end
		// of the body.
		return ch == -1 && line.length() == 0 ? null : line.toString();
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Ends the session.  An already broken connection is simply closed again.
	 */
	public void close() {
		// closed is set before the connection is read, so an open running at the same time either
		// has its connection disconnected here or sees closed afterwards.
		closed = true;
		
		HttpURLConnection open = connection;
		
		connection = null;
		
		if (open != null) {
			// disconnect waits for a read in progress on the stream thread, which ends only with
			// the next heartbeat, so it runs on a thread of its own and the caller does not wait.
			DaemonThreads.thread("stream-close", open::disconnect).start();
		}
	}
	
	private void handOver(String payload) throws IOException {
		StreamEventTO event;
		
		try {
			event = gson.fromJson(payload, StreamEventTO.class);
		} catch (JsonParseException e) {
			// A broken frame cannot be repaired by reconnecting, so it is
			// skipped.
			platform.logSevere("Could not parse stream event: " + e);
			return;
		}
		
		// Gson yields null for an empty payload; the cursor is then left unchanged.
		if (event == null) {
			return;
		}
		
		try {
			handle(event);
		} catch (RuntimeException e) {
			// Consecutive failures are counted per seq; until the limit is reached, the event is
			// retried by reconnecting from the unchanged cursor.
			if (cursor.handOverFailed(event.getSeq())) {
				// Failed too often; accept the loss loudly instead of looping.
				platform.logSevere("Skipping stream event " + event.getSeq()
						+ " after " + StreamCursor.MAX_HAND_OVER_ATTEMPTS
						+ " failed attempts (" + e + "). It is dropped.");
				
				return;
			}
			
			platform.logSevere("Could not hand over stream event "
					+ event.getSeq() + " (" + e + "), reconnecting to receive it again.");
			
			// The IOException ends readUntilClosed, and the StreamService loop then reconnects
			// with backoff.
			throw new IOException("Could not hand over stream event " + event.getSeq(), e);
		}
		
		// Reached only after handle returned normally, so the cursor does not move past an event
		// that is to be retried.
		if (event.isHello() || "heartbeat".equals(event.getType())) {
			// Hellos and heartbeats only set a baseline and leave the failure
			// accounting alone.
			cursor.rememberBaseline(event.getSeq());
		} else {
			cursor.remember(event.getSeq());
		}
	}
	
	private void handle(StreamEventTO event) {
		if (event.isHello()) {
			// Passes the server's heartbeat interval on to ApiCapabilities.
			ApiCapabilities.observeHeartbeat(event.getHeartbeatSeconds());
			
			platform.logDebug("Event stream hello received, protocol " + event.getProtocol());
			
			return;
		}
		
		if (event.isMessage()) {
			dispatcher.dispatch(event.toDiscordMessage());
			
			return;
		}
		
		// Such an event counts as handled, so the cursor moves past it.
		if ("message".equals(event.getType())) {
			// A message event that carries no usable text.
			platform.logSevere("Skipping stream event " + event.getSeq() + ": message without readable text.");
			
			return;
		}
		
		// When commands or files is null, these events fall through and are ignored, but they
		// still advance the cursor.
		if (event.isCommand() && commands != null) {
			commands.submit(event.toServerCommand());
			
			return;
		}
		
		if (event.isFiles() && files != null) {
			files.submit(event.getRequestId(), event.getRequest());
			
			return;
		}
		
		// Other event types are ignored.
	}
	
	private void logRejection(int responseCode, SessionOutcome outcome) {
		// The error body is drained for every non-connected outcome, even when nothing is logged.
		String body = responseReader.drainError(connection);
		
		if (outcome == SessionOutcome.UNAUTHORIZED) {
			return;
		}
		
		if (outcome == SessionOutcome.UNSUPPORTED) {
			// Not an error about this token but about the server capabilities.
			platform.logDebug("Event stream not supported (HTTP " + responseCode + "), using polling.");
			return;
		}
		
		platform.logDebug("Event stream rejected: HTTP " + responseCode + " " + body);
	}
	
	private URL url() throws IOException {
		// Any URI failure is rethrown as an IOException, so the service loop logs it and retries
		// as it would after a disconnect.
		try {
			return new URI(ApiEndpoints.STREAM).toURL();
		} catch (Exception e) {
			throw new IOException("Invalid stream URL: " + ApiEndpoints.STREAM, e);
		}
	}
}
