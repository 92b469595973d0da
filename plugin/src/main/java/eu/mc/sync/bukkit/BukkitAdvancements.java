/*
 * Decides which Bukkit advancements are relayed and turns one into the core's advancement event.
 * The advancement's display is read by name, because Spigot and Paper declare getDisplay with
 * different return types and servers before 1.19 have none; its fields go through
 * platform.AdvancementDisplay. Whether an announcement shows in game follows Paper's event message
 * where the server has it and the world's gamerule, as BukkitDeaths does for deaths.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.platform.AdvancementDisplay;
import eu.mc.sync.platform.FormatCodes;

import java.lang.reflect.Method;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The advancement side of the Bukkit listener: which advancements count, whether players saw the
 * announcement, and the event handed to the core.
 */
public final class BukkitAdvancements {

    /** {@code Advancement#getDisplay}, or null where the server API does not have it. */
    private static final Method DISPLAY =
        BukkitReflection.method("org.bukkit.advancement.Advancement", "getDisplay");

    /**
     * Paper's {@code PlayerAdvancementDoneEvent#message}: the chat announcement, null when there is
     * none to show. Null where the server API does not have it.
     */
    private static final Method MESSAGE =
        BukkitReflection.method("org.bukkit.event.player.PlayerAdvancementDoneEvent", "message");

    /** Both spellings of the advancement-announcement gamerule this jar may meet. */
    private static final String[] ANNOUNCE_ADVANCEMENTS = {"announceAdvancements", "show_advancement_messages"};

    private BukkitAdvancements() {
    }

    /**
     * Whether {@code advancement} is one the game announces in chat. Recipe unlocks and hidden
     * roots have no display and are not; without the display API only recipe unlocks are known
     * not to be.
     */
    public static boolean announced(Advancement advancement) {
        if (DISPLAY == null) {
            return !advancement.getKey().getKey().startsWith("recipes/");
        }
        Object display = BukkitReflection.call(DISPLAY, advancement);
        return display != null && AdvancementDisplay.announcesToChat(display);
    }

    /**
     * Whether the announcement of {@code event} is shown in {@code player}'s world: not when the
     * event carries no message (where the server API has one), nor when the world's gamerule
     * turns announcements off.
     */
    public static boolean shownInGame(PlayerAdvancementDoneEvent event, Player player) {
        // Paper fills the message from the display alone and applies the gamerule afterwards, so
        // both have to allow it.
        if (MESSAGE != null && BukkitReflection.call(MESSAGE, event) == null) {
            return false;
        }
        return BukkitGameRules.enabled(player.getWorld(), ANNOUNCE_ADVANCEMENTS);
    }

    /**
     * The core's event for {@code playerName} completing the advancement {@code advancementKey},
     * with the title, description, icon item and frame where the display can be read.
     */
    public static eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent event(
            String playerName, String advancementKey, Advancement advancement) {
        eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent.Builder builder =
            eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent.builder(playerName, advancementKey);
        Object display = BukkitReflection.call(DISPLAY, advancement);
        if (display == null) {
            return builder.build();
        }
        Object icon = AdvancementDisplay.icon(display);
        builder.title(text(AdvancementDisplay.title(display)))
            .description(text(AdvancementDisplay.description(display)))
            .icon(icon instanceof ItemStack ? BukkitSceneItems.id((ItemStack) icon) : null)
            .frame(AdvancementDisplay.frame(display));
        // Vanilla advancements take their text keys from their own key: minecraft:story/mine_stone
        // is titled advancements.story.mine_stone.title.
        if (advancementKey != null && advancementKey.startsWith("minecraft:")) {
            String base = "advancements." + advancementKey.substring("minecraft:".length()).replace('/', '.');
            builder.titleKey(base + ".title").descriptionKey(base + ".description");
        }
        return builder.build();
    }

    /** A display text (a string on Spigot, a component on Paper) as plain text, or null. */
    private static String text(Object value) {
        String text = CapturingConsole.text(value);
        return text == null || text.isEmpty() ? null : FormatCodes.strip(text);
    }
}
