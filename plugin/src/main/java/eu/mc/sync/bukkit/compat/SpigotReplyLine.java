/*
 * Builds one chat line whose whole text suggests a reply command when clicked and shows a prompt
 * plus detail on hover. That same component array is then sent to each wanted player through the
 * Spigot chat API. The line is built once before the loop, and the boolean result tells
 * BukkitCompat whether a plain fallback is still needed.
 */
package eu.mc.sync.bukkit.compat;

import java.util.function.Predicate;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.TranslatableComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * The Spigot half of the reply suggestion: a clickable, hoverable in-game
 * line built with the {@code net.md_5.bungee} chat API and sent through
 * {@code spigot().sendMessage}.
 */
final class SpigotReplyLine {

	private SpigotReplyLine() {
	}


	/**
	 * @return false when the line cannot be built or the first send fails, so
	 *         the caller sends a plain fallback. Errors after a successful send
	 *         are swallowed so that the remaining players still receive it.
	 */
	static boolean broadcast(final Server server, final String line, final String suggestion,
			final String detail, final boolean translatable, final Predicate<String> wants) {
		final BaseComponent[] message;
		try {
			// Built once and shared by every recipient. A failure here happens before anyone got a
			// message, so returning false is still accurate.
			message = new BaseComponent[] { component(line, suggestion, detail, translatable) };
		} catch (RuntimeException e) {
			return false;
		}
		// Tracks whether any player has received the line; a send failure aborts the whole
		// broadcast only while this is still false.
		boolean sent = false;
		for (final Player player : server.getOnlinePlayers()) {
			if (!wants.test(player.getName()))
				continue;
			try {
				player.spigot().sendMessage(message);
				sent = true;
			} catch (RuntimeException | LinkageError e) {
				// Nothing was sent yet: let the caller fall back to plain text.
				if (!sent)
					return false;
			}
		}
		// Also reached when no online player is wanted: nothing was sent, yet true tells the
		// caller not to send a fallback either.
		return true;
	}


	static BaseComponent component(final String line, final String suggestion, final String detail,
			final boolean translatable) {
		final TextComponent hoverDetail = new TextComponent(detail);
		hoverDetail.setColor(ChatColor.GRAY);

		final BaseComponent[] hover = new BaseComponent[] { prompt(translatable),
				new TextComponent("\n"), hoverDetail };

		// An empty root carries the click and hover events, and the parsed parts hang below it as
		// extras. The events are therefore set once for the whole line rather than on each
		// coloured part.
		final TextComponent root = new TextComponent("");
		// Parses the § colour codes that Minecraft itself uses.
		for (final BaseComponent part : TextComponent.fromLegacyText(line == null ? "" : line))
			root.addExtra(part);
		// SUGGEST_COMMAND places suggestion in the player's chat input without sending it.
		root.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggestion));
		root.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));
		return root;
	}

	private static BaseComponent prompt(final boolean translatable) {
		// When the chat API lacks setFallback, the NoSuchMethodException lands in the catch. The
		// plain prompt is then used instead of a bare translation key that a client may not know.
		if (translatable) {
			try {
				final TranslatableComponent prompt = new TranslatableComponent("mcsync.reply.hover");
				// setFallback is looked up reflectively, as not every chat API has it.
				TranslatableComponent.class.getMethod("setFallback", String.class)
						.invoke(prompt, "Click to reply");
				return prompt;
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				// falls through to the plain prompt
			}
		}
		return new TextComponent("Click to reply");
	}
}
