/*
 * Holds the fixed address of every bot API endpoint, each written out as a full literal string.
 * Nothing builds addresses at runtime, so changing the base means editing every constant.
 */
package eu.mc.sync.rest.service;

/**
 * The addresses of the bot API.
 */
public final class ApiEndpoints
{
	/**
	 * ApiOutage derives the host named in its log lines from this address.
	 */
	public static final String BASE_URL = "https://api.bridge-relay.example/api/v1";
	public static final String MESSAGE = "https://api.bridge-relay.example/api/v1/message";

	/** Messages endpoint. */
	public static final String MESSAGES = "https://api.bridge-relay.example/api/v1/messages";

	/** Live stream carrying Discord messages to the plugin. */
	public static final String STREAM = "https://api.bridge-relay.example/api/v1/stream";

	/** Remote commands endpoint. */
	public static final String COMMANDS = "https://api.bridge-relay.example/api/v1/commands";

	/** Live console output endpoint. */
	public static final String CONSOLE = "https://api.bridge-relay.example/api/v1/console";

	/** The catalogue of commands the server offers. */
	public static final String COMMAND_CATALOGUE = "https://api.bridge-relay.example/api/v1/commands/catalogue";

	/** Connect endpoint. */
	public static final String CONNECT = "https://api.bridge-relay.example/api/v1/connect";

	/** File relay endpoint. */
	public static final String FILES = "https://api.bridge-relay.example/api/v1/files";

	/** Link gate endpoint. */
	public static final String LINK_GATE = "https://api.bridge-relay.example/api/v1/link/gate";

	/** Discord invite endpoint. */
	public static final String DISCORD_INVITE = "https://api.bridge-relay.example/api/v1/discord-invite";

	/** The custom emojis the bot serves. */
	public static final String EMOJIS = "https://api.bridge-relay.example/api/v1/emojis";

	/** The newest build for a loader and Minecraft version. */
	public static final String UPDATE = "https://api.bridge-relay.example/api/v1/update";

	/**
	 * Holds only constants, so it is never instantiated.
	 */
	private ApiEndpoints()
	{
	}
}
