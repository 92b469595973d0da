/*
 * Decides whether a typed command line would be handled by a vanilla command. It takes the first
 * word, looks it up in the server's command map and checks the found command's class hierarchy by
 * simple name. Separately, it builds a command sender whose messages go to the caller's consumer,
 * when the server offers that factory. Both paths answer null or false instead of throwing
 * whenever the server lacks the method or a lookup fails.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/**
 * Recognises the server's own vanilla commands and builds Paper's feedback command sender.
 */
final class VanillaCommands {
	/** Paper's {@code Server.createCommandSender(Consumer)}, or null where it does not exist. */
	private static final Method CREATE_SENDER = createSender();

	private VanillaCommands() {
	}

	/**
	 * @param server the server whose commands are looked up.
	 * @param command the submitted command, with or without its leading slash.
	 *
	 * @return whether it resolves to a vanilla command.
	 */
	static boolean isVanilla(Server server, String command) {
		// For example, "  /Gamemode creative" trims to "/Gamemode creative", loses the slash and
		// gives the label "gamemode". A bare "/" gives null.
		String label = label(command);
		if (label == null) {
			return false;
		}
		CommandMap map = commandMap(server);
		if (map == null) {
			return false;
		}
		final Command found;
		try {
			found = map.getCommand(label);
		} catch (RuntimeException e) {
			return false;
		}
		// Matching by simple name keeps this free of server implementation classes. Any class with
		// that simple name counts, whatever its package.
		return found != null && wrapsVanilla(found.getClass());
	}

	/**
	 * Finds the wrapper by simple name over the whole class hierarchy.
	 *
	 * @param type the command's runtime class.
	 *
	 * @return whether the class or an ancestor is {@code VanillaCommandWrapper}.
	 */
	static boolean wrapsVanilla(Class<?> type) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			if ("VanillaCommandWrapper".equals(current.getSimpleName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param command the submitted command.
	 *
	 * @return the lower-case label it resolves under, or null for an empty command.
	 */
	static String label(String command) {
		if (command == null) {
			return null;
		}
		String trimmed = command.trim();
		// Only one leading slash is dropped, so "//x" yields the label "/x".
		if (trimmed.startsWith("/")) {
			trimmed = trimmed.substring(1);
		}
		int space = trimmed.indexOf(' ');
		String label = space < 0 ? trimmed : trimmed.substring(0, space);
		return label.isEmpty() ? null : label.toLowerCase(Locale.ROOT);
	}

	/**
	 * Builds a command sender through Paper's {@code Server.createCommandSender(Consumer)}.
	 *
	 * <p>The consumer receives every message the server addresses to the sender. The method
	 * is looked up reflectively, so the result is null where the server does not have it.</p>
	 *
	 * @param server the server.
	 * @param feedback receives every message addressed to the sender.
	 *
	 * @return the sender, or null where the server cannot make one.
	 */
	static CommandSender paperSender(Server server, Consumer<Object> feedback) {
		if (CREATE_SENDER == null || server == null) {
			return null;
		}
		try {
			Object sender = CREATE_SENDER.invoke(server, feedback);
			// A result that is not a CommandSender is discarded, as if the factory were absent.
			return sender instanceof CommandSender
					? (CommandSender) sender : null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return null;
		}
	}

	/**
	 * @param server the server.
	 *
	 * @return its command map, or null where it cannot be read.
	 */
	private static CommandMap commandMap(Server server) {
		if (server == null) {
			return null;
		}
		try {
			// The command map is read reflectively from the server's runtime class rather than
			// through the Server interface. A result that is not a CommandMap counts as absent.
			Method getter = BukkitReflection.publicMethod(server.getClass(), "getCommandMap");
			Object map = getter.invoke(server);
			return map instanceof CommandMap ? (CommandMap) map : null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return null;
		}
	}

	/**
	 * @return the sender factory, or null where it does not exist.
	 */
	private static Method createSender() {
		try {
			// This is resolved once at class initialisation, so each paperSender call only checks
			// a field.
			return Server.class.getMethod("createCommandSender", Consumer.class);
		} catch (NoSuchMethodException | RuntimeException | LinkageError e) {
			return null;
		}
	}
}
