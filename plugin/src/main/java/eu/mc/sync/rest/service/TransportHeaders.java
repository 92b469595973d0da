/*
 * Collects the HTTP header names the transport reads and writes as string constants; the class
 * holds no state.
 */
package eu.mc.sync.rest.service;

/**
 * Names of the transport headers, kept in one place so that a misspelled
 * duplicate cannot leave a header silently unread.
 */
public final class TransportHeaders {
	/** The protocol major version a response speaks. */
	public static final String PROTOCOL = "X-MCSync-Protocol";
	
	/** Poll interval the server asks the client to observe. */
	public static final String POLL_AFTER = "X-MCSync-Poll-After";
	
	/** Requested long-poll duration. */
	public static final String WAIT = "X-MCSync-Wait";
	
	/** How long the server held a poll open. */
	public static final String WAITED = "X-MCSync-Waited";
	
	/** Identifier of a delivered batch. */
	public static final String BATCH_ID = "X-MCSync-Batch-Id";
	
	/** Cursor to resume the event stream from. */
	public static final String LAST_EVENT_ID = "Last-Event-ID";
	
	/** Number of commands waiting for pickup. */
	public static final String PENDING_COMMANDS = "X-MCSync-Pending-Commands";
	
	/** Number of scenes on the interface. */
	public static final String SCENES = "X-MCSync-Scenes";
	
	/**
	 * Private, so this holder of constants is never instantiated.
	 */
	private TransportHeaders() {
	}
}
