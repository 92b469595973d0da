/*
 * Adapts the Bukkit server API to the sync core. A listener turns chat, death and advancement
 * events into core model objects and hands them to McSyncCommon, while static helpers send lines
 * to online players that pass a name predicate. The clickable reply line is delegated to
 * SpigotReplyLine, and any failure to link it becomes a false return, so callers can send plain
 * text instead.
 */
package eu.mc.sync.bukkit.compat;

import eu.mc.sync.bukkit.BukkitAdvancements;
import eu.mc.sync.bukkit.BukkitDeaths;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;

import java.util.function.Predicate;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/**
 * The Bukkit calls the sync needs, kept in one place: the event listener,
 * plain broadcasts and the clickable reply line.
 *
 * <p>The click/hover components are referenced only from
 * {@link SpigotReplyLine}, and a missing chat API there surfaces as a
 * {@link LinkageError}, which is an {@link Error} and not an exception.
 */
public final class BukkitCompat {

	private BukkitCompat() {
	}

	/**
	 * The listener that feeds Bukkit events into the core model.
	 */
	public static Listener createListener(final McSyncCommon common) {
		return new BukkitListener(common);
	}


	/**
	 * Sends {@code message} to every online player that {@code wants} it.
	 */
	@SuppressWarnings("deprecation")
	public static void broadcast(final Server server, final String message, final Predicate<String> wants) {
		// The predicate sees only the player's name, and each accepted player gets the same text;
		// nothing is returned, so callers cannot tell how many players received it.
		for (final Player player : server.getOnlinePlayers())
			if (wants.test(player.getName()))
				player.sendMessage(message);
	}


	/**
	 * Sends a chat line with a click-to-reply suggestion to every online player
	 * that {@code wants} it.
	 *
	 * @return true if the line was sent; false if this server cannot render it,
	 *         so the caller may send a plain fallback.
	 */
	public static boolean broadcastReply(final Server server, final String line, final String suggestion,
			final String detail, final boolean translatable, final Predicate<String> wants) {
		try {
			// This call is what first loads SpigotReplyLine and its chat classes. On a server
			// without that API, the load fails with a LinkageError, which a catch of Exception
			// would not see.
			return SpigotReplyLine.broadcast(server, line, suggestion, detail, translatable, wants);
		} catch (LinkageError e) {
			return false;
		}
	}


	/**
	 * Structured chat components are not sent on this server; always returns
	 * false, so the caller sends a plain line instead.
	 */
	public static boolean sendComponent(final Server server, final String json, final Predicate<String> wants) {
		return false;
	}


	/**
	 * Reports a command's reply in the sender's window as plain text.
	 */
	public static void sendWithLinks(final CommandSender sender, final String line) {
		sender.sendMessage(line);
	}


	private static final class BukkitListener implements Listener {

		/**
		 * The one core instance that all three handlers report to. onChat may reach it off the
		 * main thread, since AsyncPlayerChatEvent can fire asynchronously.
		 */
		private final McSyncCommon common;

		private BukkitListener(final McSyncCommon common) {
			this.common = common;
		}

		/**
		 * MONITOR runs after every other priority, so the message relayed is the final one other
		 * plugins settled on. ignoreCancelled drops chat that another plugin suppressed.
		 */
		@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
		public void onChat(final AsyncPlayerChatEvent event) {
			common.onChat(new ChatEvent(event.getPlayer().getName(), event.getMessage()));
		}

		@EventHandler(priority = EventPriority.MONITOR)
		public void onDeath(final PlayerDeathEvent event) {
			final String message = event.getDeathMessage();
			// Deaths that BukkitDeaths reports as not shown in game are not relayed, so the sync
			// only passes on what players saw.
			if (!BukkitDeaths.shownInGame(event, message))
				return;
			// The fully qualified name keeps the core's death event apart from Bukkit's
			// PlayerDeathEvent, which is imported above.
			common.onDeath(new eu.mc.sync.logic.model.player.PlayerDeathEvent(event.getEntity().getName(), message,
					BukkitDeaths.of(event.getEntity(), null)));
		}

		@EventHandler
		public void onAdvancement(final PlayerAdvancementDoneEvent event) {
			// Two gates apply: the advancement must be one BukkitAdvancements treats as announced,
			// and the announcement must be shown in game for this player. Failing either drops the
			// event.
			if (!BukkitAdvancements.announced(event.getAdvancement())
					|| !BukkitAdvancements.shownInGame(event, event.getPlayer()))
				return;
			// The namespaced key as text, namespace and path joined by a colon, is what identifies
			// the advancement to the core.
			final String key = event.getAdvancement().getKey().toString();
			common.onAdvancement(BukkitAdvancements.event(event.getPlayer().getName(), key, event.getAdvancement()));
		}
	}
}
