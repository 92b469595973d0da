/*
 * Performs single HTTP exchanges with the bot API and turns each one into an Answer, so a non-2xx
 * status comes back as data and only I/O or address errors are thrown. The get and postAnonymous
 * methods open their own connections, and the static write, exchange and toUrl helpers are also
 * used by services that open connections themselves. Every response passes through
 * ApiCapabilities.observe, and a 2xx lowers the shared 401 flag when an error state is supplied.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.stream.StreamSession;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Plumbing for plain request/response calls. Handles gzip of bodies, reading of the answer, and recording of
 * successes in the error state.
 */
public final class ApiCall
{
	/** The outcome of one request. A non-success status is a normal return, only I/O failures raise an exception. */
	public static final class Answer
	{
		private final int status;
		private final String body;
		private final String etag;
		private final long retryAfterMillis;

		public Answer(int status, String body, String etag)
		{
			this(status, body, etag, 0L);
		}

		/** @param retryAfterMillis the cooldown from the Retry-After header, or 0 when none was sent */
		public Answer(int status, String body, String etag, long retryAfterMillis)
		{
			this.status = status;
			// A null body becomes empty, so callers can read body() without a null check.
			this.body = body == null ? "" : body;
			this.etag = etag;
			this.retryAfterMillis = retryAfterMillis;
		}

		public int status() { return status; }
		public String body() { return body; }
		public boolean isSuccess() { return status >= 200 && status < 300; }
		/** 304: the resource behind the sent ETag is unchanged. */
		public boolean isNotModified() { return status == 304; }
		public String etag() { return etag; }

		/**
		 * How long the bot asked to be left alone, parsed from the Retry-After header of a non-success answer.
		 */
		public long retryAfterMillis()
		{
			return retryAfterMillis;
		}
	}

	private final ApiErrorState errorState;
	private final HttpConnectionService connections;
	private final HttpResponseReader responseReader;

	public ApiCall(PlatformAdapter platform, ApiErrorState errorState)
	{
		this(errorState, new HttpConnectionService(platform), new HttpResponseReader());
	}

	/**
	 * Package-private so the connection factory and response reader can be supplied directly.
	 */
	ApiCall(ApiErrorState errorState, HttpConnectionService connections, HttpResponseReader responseReader)
	{
		this.errorState = errorState;
		this.connections = connections;
		this.responseReader = responseReader;
	}

	/** GET without an If-None-Match header. */
	public Answer get(String url, int timeoutMillis) throws IOException
	{
		return get(url, timeoutMillis, null);
	}

	/**
	 * GET which may be answered "unchanged". With {@code ifNoneMatch} set, the server may reply 304. A success or a 304
	 * is recorded as a success in the error state.
	 *
	 * @param timeoutMillis deadline for connecting and reading together; 0 leaves the connection's timeouts alone
	 */
	public Answer get(String url, int timeoutMillis, String ifNoneMatch) throws IOException
	{
		long started = System.currentTimeMillis();
		HttpURLConnection connection = connections.createGetConnection(toUrl(url));
		try
		{
			if (ifNoneMatch != null && !ifNoneMatch.isEmpty())
			{
				connection.setRequestProperty("If-None-Match", ifNoneMatch);
			}
			//Connect first so the time already spent can be taken off the read timeout.
			if (timeoutMillis > 0)
			{
				connection.setConnectTimeout(timeoutMillis);
				connection.connect();
				// Example: with 5000 ms and a connect that took 1200 ms, the read timeout becomes
				// 3800 ms. If connecting used up the whole budget, the read still gets 1 ms,
				// because 0 would mean no timeout at all.
				long left = timeoutMillis - (System.currentTimeMillis() - started);
				connection.setReadTimeout((int) Math.max(1, left));
			}

			// No error state is passed here, because a 304 is not 2xx and exchange would not count
			// it; success is recorded below for both cases instead.
			Answer answer = exchange(connection, responseReader, null);
			//Clears a stale 401 when a call succeeds.
			if (errorState != null && (answer.isSuccess() || answer.isNotModified()))
			{
				errorState.recordSuccess();
			}
			return answer;
		}
		catch (IOException | RuntimeException e)
		{
			// On failure the connection is dropped first, then the exception is rethrown
			// unchanged.
			connection.disconnect();
			throw e;
		}
	}

	/** POST without a credential. */
	public Answer postAnonymous(String url, String json) throws IOException
	{
		HttpURLConnection connection = connections.createAnonymousPostConnection(toUrl(url));
		try
		{
			// Anonymous bodies are never compressed, whatever their size.
			write(connection, json.getBytes(StandardCharsets.UTF_8), false);
			return exchange(connection, responseReader, null);
		}
		catch (IOException | RuntimeException e)
		{
			connection.disconnect();
			throw e;
		}
	}

	/**
	 * Whether a body is worth gzipping: it reaches the threshold and the bot currently accepts compressed requests.
	 */
	static boolean compresses(int bodyBytes, int thresholdBytes)
	{
		// Example: a 2000-byte body with a 1024-byte threshold is compressed only if the bot
		// advertised protocol 2 or higher and gzip was not disabled within the last hour.
		return bodyBytes >= thresholdBytes && ApiCapabilities.allowsCompressedRequests();
	}

	/**
	 * Sends the body, gzipped and chunked when {@code compress} is set, otherwise with a fixed length.
	 */
	static void write(HttpURLConnection connection, byte[] body, boolean compress) throws IOException
	{
		if (compress)
		{
			connection.setRequestProperty("Content-Encoding", "gzip");
			// A chunk length of 0 lets the connection pick its default chunk size, since the
			// gzipped length is not known in advance.
			connection.setChunkedStreamingMode(0);
		}
		else
		{
			// The declared length must match the bytes written below.
			connection.setFixedLengthStreamingMode(body.length);
		}

		OutputStream out = connection.getOutputStream();
		try
		{
			if (compress)
			{
				GZIPOutputStream packed = new GZIPOutputStream(out);
				packed.write(body);
				// close writes the gzip trailer and releases the compressor; the underlying stream
				// is closed with it, and closing it again in the finally block does nothing.
				packed.close();
			}
			else
			{
				out.write(body, 0, body.length);
			}
		}
		finally
		{
			out.close();
		}
	}

	static Answer exchange(HttpURLConnection connection, HttpResponseReader responseReader, ApiErrorState errorState) throws IOException
	{
		int status = connection.getResponseCode();
		// Runs for every status, so protocol and clock headers are taken from failed answers too.
		ApiCapabilities.observe(connection);
		String etag = connection.getHeaderField("ETag");
		if (status >= 200 && status < 300)
		{
			if (errorState != null)
			{
				errorState.recordSuccess();
			}
			return new Answer(status, responseReader.read(connection), etag);
		}
		// Only non-success answers parse Retry-After, and their error body is drained rather than
		// read as a result.
		long retryAfter = StreamSession.retryAfterMillis(connection.getHeaderField("Retry-After"));
		return new Answer(status, responseReader.drainError(connection), etag, retryAfter);
	}

	static URL toUrl(String url) throws IOException
	{
		try
		{
			return new URI(url).toURL();
		}
		catch (URISyntaxException e)
		{
			throw new IOException("Not an address: " + url, e);
		}
	}
}
