/*
 * Builds the whole bot API client in one constructor, and after that it only delegates: every call
 * on this class goes to one of the services made there. The REST services all get the same
 * ApiErrorState, Gson instance, HttpConnectionService and HttpResponseReader, so a token rejected
 * on one endpoint pauses the others too. One DiscordMessageDispatcher is shared by the message
 * poll and the live stream. Background work begins through the start methods and ends through
 * shutdown, which stops the stream before the command and file services that the stream service
 * was built with.
 */
package eu.mc.sync.rest;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.command.ConfiguredCommandPolicy;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.logic.services.files.EventShotRequest;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.CommandCatalogueUploadService;
import eu.mc.sync.rest.service.CommandService;
import eu.mc.sync.rest.service.ConsoleUploadService;
import eu.mc.sync.rest.service.FileRelayService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.InteractionBatchService;
import eu.mc.sync.rest.service.MessageService;
import eu.mc.sync.rest.service.SendOutcome;
import eu.mc.sync.rest.service.StreamService;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.List;
import java.util.function.Supplier;

/**
 * The bot API client, composed from the individual REST services which share one error state, one Gson instance and
 * one connection factory. The result of {@link #sendInteractionBatch} is a {@link SendOutcome} so the caller knows
 * what the bot confirmed.
 */
public class DiscordApi
{
	/**
	 * Sends outgoing event batches, and also answers the refusal, retry-after and throttle queries
	 * at the end of this class.
	 */
	private final InteractionBatchService interactionBatchService;
	private final MessageService messageService;
	private final StreamService streamService;
	/**
	 * Wraps the REST CommandService together with the live console and the command policy; the
	 * message service drains its pending commands after each poll, and the stream service is given
	 * it too.
	 */
	private final RemoteCommandService commandService;
	private final FileService fileService;
	private final LiveConsoleService liveConsole;
	/**
	 * The single instance handed to the REST services built here, so one 401 flag covers all of
	 * them.
	 */
	private final ApiErrorState errorState;
	private final CommandCataloguePublisher commandCatalogue;

	public DiscordApi(PlatformAdapter platform)
	{
		// Passes no chat mutes; the value goes unchanged to the dispatcher.
		this(platform, null);
	}

	public DiscordApi(PlatformAdapter platform, DiscordChatMutes mutes)
	{
		// Passes no replies either; both values go unchanged to the dispatcher.
		this(platform, mutes, null);
	}

	public DiscordApi(PlatformAdapter platform, DiscordChatMutes mutes, DiscordReplies replies)
	{
		// Created first because every REST service below takes it.
		this.errorState = new ApiErrorState(platform);
		Gson gson = JsonUtils.createGson();
		HttpConnectionService connections = new HttpConnectionService(platform);
		HttpResponseReader responseReader = new HttpResponseReader();
		// One dispatcher serves both polled and streamed messages, so mutes and replies are
		// applied the same way on either path.
		DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform, mutes, replies);

		// The live console is built before the command service, because the command service
		// receives it.
		this.liveConsole = new LiveConsoleService(platform, new ConsoleUploadService(platform, errorState, gson, connections, responseReader));
		Supplier<CommandPolicy> commandPolicy = new ConfiguredCommandPolicy(platform);
		this.commandService = new RemoteCommandService(platform, new CommandService(platform, errorState, gson, connections, responseReader), liveConsole, commandPolicy);
		this.commandCatalogue = new CommandCataloguePublisher(platform, new CommandCatalogueUploadService(platform, errorState, gson, connections, responseReader));

		this.interactionBatchService = new InteractionBatchService(platform, errorState, gson, connections, responseReader);
		// After the message poll, pending remote commands are drained.
		this.messageService = new MessageService(platform, errorState, gson, connections, responseReader, dispatcher, () -> commandService.drainPending());
		// The file relay is the one REST service here that is not given the shared error state.
		this.fileService = new FileService(platform, gson, new FileRelayService(platform, connections, responseReader));
		// Built last because it needs the dispatcher, the command service and the file service
		// created above.
		this.streamService = new StreamService(platform, errorState, gson, connections, responseReader, dispatcher, commandService, fileService);
	}

	/**
	 * Sends a batch of Minecraft events to Discord through the API.
	 *
	 * @param interactions the Minecraft events to send
	 * @param batchId unique batch ID
	 * @return what the bot confirmed
	 */
	public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId)
	{
		return interactionBatchService.sendInteractionBatch(interactions, batchId);
	}

	/**
	 * {@link #sendInteractionBatch(List, String)} bounded by a timeout.
	 */
	public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId, int timeoutMillis)
	{
		return interactionBatchService.sendInteractionBatch(interactions, batchId, timeoutMillis);
	}

	/**
	 * Gets Discord messages from the API which the user sent to the Discord channel of the bot and broadcasts them.
	 *
	 * @return the count reported by the message service
	 */
	public int broadcastMessagesFromDiscord()
	{
		return messageService.broadcastMessagesFromDiscord();
	}

	/**
	 * Long-poll variant of {@link #broadcastMessagesFromDiscord()}.
	 */
	public int awaitMessagesFromDiscord()
	{
		return messageService.awaitMessagesFromDiscord();
	}

	/** Starts the streaming connection for live Discord-message delivery. */
	public void startMessageStream()
	{
		streamService.start();
	}

	/** Starts the live-console output uploader. */
	public void startLiveConsole()
	{
		liveConsole.start();
	}

	/** Starts publishing the command catalogue. */
	public void startCommandCatalogue()
	{
		commandCatalogue.start();
	}

	/** Stops all background work without a deadline. */
	public void shutdown()
	{
		shutdown(Deadline.unlimited());
	}

	/**
	 * Stops all background work under a shared shutdown deadline instead of each phase waiting its own full grace period.
	 */
	public void shutdown(Deadline deadline)
	{
		// Only the stream and command phases share the deadline; the file, console and catalogue
		// stops take none. The stream service goes first, before the command and file services it
		// holds.
		streamService.stop(deadline);
		commandService.shutdown(deadline);
		fileService.shutdown();
		liveConsole.shutdown();
		commandCatalogue.stop();
	}

	/** Aborts the in-flight message poll. */
	public void abortPolling()
	{
		messageService.abort();
	}

	/** Drops the stream connection so it is re-established, and republishes the command catalogue soon. */
	public void reconnect()
	{
		streamService.reconnect();
		commandCatalogue.publishSoon();
	}

	/**
	 * Whether the live console is actually in service, as opposed to merely switched on in the config.
	 */
	public boolean isLiveConsoleAvailable()
	{
		return liveConsole.isAvailable();
	}

	/** The file upload capability reported by the file service. */
	public String fileCapability()
	{
		return fileService.capability();
	}

	/** The direct file upload capability reported by the file service. */
	public String directFileCapability()
	{
		return fileService.directCapability();
	}

	/** The map rendering capability reported by the file service. */
	public String mapCapability()
	{
		return fileService.mapCapability();
	}

	/** The timelapse capability reported by the file service. */
	public String timelapseCapability()
	{
		return fileService.timelapseCapability();
	}

	/** The timelapse rendering capability reported by the file service. */
	public String timelapseRenderCapability()
	{
		return fileService.timelapseRenderCapability();
	}

	/** The screenshot capability reported by the file service. */
	public String shotCapability()
	{
		return fileService.shotCapability();
	}

	/** Requests an event screenshot through the file service. */
	public String eventShot(EventShotRequest request)
	{
		return fileService.eventShot(request);
	}

	/**
	 * Forwarded to the file service, like the two methods after it.
	 */
	public void startTimelapse()
	{
		fileService.startTimelapse();
	}

	public void stopTimelapse()
	{
		fileService.stopTimelapse();
	}

	public String mapWorlds()
	{
		return fileService.mapWorlds();
	}

	/** The shared failure flag. */
	public ApiErrorState errorState()
	{
		// Returns the same instance every REST service here was built with, so a caller that
		// checks or clears it acts on all of those endpoints at once.
		return errorState;
	}

	/** Whether the live Discord-message stream is currently open. */
	public boolean isMessageStreamConnected()
	{
		return streamService.isConnected();
	}

	/** Stream events that were skipped. */
	public long skippedStreamEvents()
	{
		return streamService.skippedEvents();
	}

	/** Since when the bot has refused interactions, else 0. */
	public long interactionsRefusedSince()
	{
		return interactionBatchService.refusedSince();
	}

	/** How long to wait before the next send, as last advertised by the bot, else 0. */
	public long interactionRetryAfterMillis()
	{
		// Read straight from the batch service rather than computed here, so it reflects only the
		// most recent answer to a send.
		return interactionBatchService.retryAfterMillis();
	}

	/**
	 * Whether the last send was throttled.
	 */
	public boolean interactionsThrottled()
	{
		return interactionBatchService.lastSendThrottled();
	}

	/** How often the message stream has connected. */
	public long messageStreamConnectCount()
	{
		return streamService.connectCount();
	}
}
