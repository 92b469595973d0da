/*
 * Binds by reflection to the server's connection-validation event, so a login listener can read
 * the connecting player's id, ask whether the connection is still admitted and refuse it with a
 * message. Every class and method is resolved once, in the constructor, and find turns any missing
 * piece into a null binding. Callers test find() once, register for type() and then call the
 * instance methods from the handler. The binding holds no per-event state, so one instance serves
 * every event.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.event.Event;

/**
 * Paper's login validation event ({@code PlayerConnectionValidateLoginEvent}).
 *
 * <p>Read and answered reflectively, so the plugin still loads on servers that do
 * not have the event. On such a server {@link #find} returns {@code null}.</p>
 *
 * <p>The profile is taken from the connection: the authenticated profile of a login
 * connection, or the profile of a configuration connection.</p>
 */
final class PaperLoginEvent {
	/** The event's class name. */
	static final String EVENT =
			"io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent";

	private final Class<? extends Event> type;
	private final Method connection;
	private final Method allowed;
	private final Method kickMessage;
	private final Class<?> loginConnection;
	private final Method authenticatedProfile;
	private final Class<?> configurationConnection;
	private final Method configurationProfile;
	private final Method profileId;
	private final Object legacy;
	private final Method deserialize;

	private PaperLoginEvent(ClassLoader loader) throws ReflectiveOperationException {
		// Classes are loaded with initialize false, so no static initialisers run here. asSubclass
		// throws ClassCastException when the named class is not a Bukkit Event, and find maps that
		// to null too.
		this.type = Class.forName(EVENT, false, loader).asSubclass(Event.class);
		Class<?> component = Class.forName("net.kyori.adventure.text.Component", false, loader);

		this.connection = this.type.getMethod("getConnection");
		this.allowed = this.type.getMethod("isAllowed");
		// The setter is resolved against the loaded Component class, so a server without that type
		// fails here, when binding, rather than on the first refusal.
		this.kickMessage = this.type.getMethod("kickMessage", component);

		this.loginConnection = Class.forName(
				"io.papermc.paper.connection.PlayerLoginConnection", false, loader);
		this.authenticatedProfile = this.loginConnection.getMethod("getAuthenticatedProfile");

		this.configurationConnection = Class.forName(
				"io.papermc.paper.connection.PlayerConfigurationConnection", false, loader);
		this.configurationProfile = this.configurationConnection.getMethod("getProfile");

		this.profileId = Class.forName("com.destroystokyo.paper.profile.PlayerProfile", false, loader)
				.getMethod("getId");

		Class<?> serializer = Class.forName(
				"net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer", false, loader);
		// legacySection is a static factory, hence the null receiver. The serializer instance is
		// kept so that refuse can call deserialize on it for every message.
		this.legacy = serializer.getMethod("legacySection").invoke(null);
		this.deserialize = serializer.getMethod("deserialize", String.class);
	}

	/**
	 * Resolves the classes through this class's own loader.
	 *
	 * @return the binding, or {@code null} on a server that does not have the event.
	 */
	static PaperLoginEvent find() {
		return find(PaperLoginEvent.class.getClassLoader());
	}

	/**
	 * Resolves the classes from one loader.
	 *
	 * @param loader the loader that would have to load them.
	 * @return the binding, or {@code null} where the event is absent.
	 */
	static PaperLoginEvent find(ClassLoader loader) {
		try {
			// A missing class or method, a failing static call or a linkage problem all surface
			// from the constructor and become null here, so a half-built binding is never
			// returned.
			return new PaperLoginEvent(loader);
		} catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
			return null;
		}
	}

	/** @return the event class to register the listener for. */
	Class<? extends Event> type() {
		return this.type;
	}

	/**
	 * @param event the validate-login event.
	 * @return the id of the connection's profile, or {@code null} where there is none yet.
	 *
	 * @throws ReflectiveOperationException if the running Paper no longer has the shape.
	 */
	UUID playerId(Event event) throws ReflectiveOperationException {
		Object open = this.connection.invoke(event);
		Object profile = null;
		// A connection that is neither a login nor a configuration connection leaves profile null.
		// A getter that answers null does the same, and both cases give a null id.
		if (this.loginConnection.isInstance(open)) {
			profile = this.authenticatedProfile.invoke(open);
		} else if (this.configurationConnection.isInstance(open)) {
			profile = this.configurationProfile.invoke(open);
		}
		return profile == null ? null : (UUID) this.profileId.invoke(profile);
	}

	/** @return whether Paper would let the connection in. */
	boolean isAllowed(Event event) throws ReflectiveOperationException {
		return (Boolean) this.allowed.invoke(event);
	}

	/** Refuses the connection with the given legacy section-sign message. */
	void refuse(Event event, String message) throws ReflectiveOperationException {
		// The legacy text is first turned into a Component, because the event's setter takes a
		// Component rather than a string.
		this.kickMessage.invoke(event, this.deserialize.invoke(this.legacy, message));
	}
}
