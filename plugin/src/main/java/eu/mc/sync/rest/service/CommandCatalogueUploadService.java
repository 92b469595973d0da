/*
 * Uploads one page of the command catalogue as an uncompressed JSON POST and reports only whether
 * the bot answered with a 2xx. Through the shared error state, a 2xx lowers the 401 flag and a 401
 * raises it.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.model.rest.CommandCatalogueTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.platform.PlatformAdapter;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Sends one page of the current command catalogue to the bot. */
public class CommandCatalogueUploadService implements CommandCataloguePublisher.Upload
{
	private final PlatformAdapter platform;
	private final ApiErrorState errorState;
	private final Gson gson;
	private final HttpConnectionService connections;
	private final HttpResponseReader responseReader;

	public CommandCatalogueUploadService(PlatformAdapter platform, ApiErrorState errorState, Gson gson, HttpConnectionService connections, HttpResponseReader responseReader)
	{
		this.platform = platform;
		this.errorState = errorState;
		this.gson = gson;
		this.connections = connections;
		this.responseReader = responseReader;
	}

	@Override
	public boolean send(int page, int pages, int total, String fingerprint, List<String> commands)
	{
		// Skips the request when no token is configured or the 401 flag is up.
		// hasAuthenticationFailed returns false when a probe is due, so this upload may itself be
		// that probe.
		if (!ApiToken.isConfigured(platform.getApiToken()) || errorState.hasAuthenticationFailed())
		{
			return false;
		}

		HttpURLConnection connection = null;
		try
		{
			connection = connections.createPostConnection(ApiCall.toUrl(ApiEndpoints.COMMAND_CATALOGUE));
			ApiCall.write(connection, gson.toJson(CommandCatalogueTO.of(page, pages, total, fingerprint, commands))
					.getBytes(StandardCharsets.UTF_8), false);

			ApiCall.Answer answer = ApiCall.exchange(connection, responseReader, errorState);
			if (answer.status() == 401)
			{
				errorState.markAuthenticationFailed();
			}
			return answer.isSuccess();
		}
		catch (Exception e)
		{
			// Any exception from the request ends as false, after the connection is dropped if one
			// was opened.
			if (connection != null)
			{
				connection.disconnect();
			}
			return false;
		}
	}
}
