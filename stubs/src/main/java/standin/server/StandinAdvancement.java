// Stand-in for a server's advancement (CraftAdvancement) with its display (CraftAdvancementDisplay).
package standin.server;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.advancement.AdvancementDisplayType;
import org.bukkit.inventory.ItemStack;

/**
 * An advancement made up from its key: "minecraft:story/mine_stone" is titled "Mine Stone".
 * Recipes (minecraft:recipes/...) have no display, as in the game; every other one announces.
 * Public, as MC-Sync reads the display by reflection on its runtime class.
 */
public final class StandinAdvancement implements Advancement, AdvancementDisplay {

    private final NamespacedKey key;
    private final AdvancementDisplayType frame;

    StandinAdvancement(NamespacedKey key, String frame) {
        this.key = key;
        AdvancementDisplayType type;
        try {
            type = AdvancementDisplayType.valueOf(frame.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            type = AdvancementDisplayType.TASK;
        }
        this.frame = type;
    }

    /** @return the chat announcement after the player's name, as the game words it per frame */
    String announcement() {
        String made = frame == AdvancementDisplayType.GOAL ? "has reached the goal"
                : frame == AdvancementDisplayType.CHALLENGE ? "has completed the challenge" : "has made the advancement";
        return made + " [" + getTitle() + "]";
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public AdvancementDisplay getDisplay() {
        return key.getKey().startsWith("recipes/") ? null : this;
    }

    @Override
    public String getTitle() {
        String last = key.getKey().substring(key.getKey().lastIndexOf('/') + 1);
        StringBuilder title = new StringBuilder();
        for (String word : last.split("_")) {
            if (!word.isEmpty()) {
                title.append(title.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1));
            }
        }
        return title.toString();
    }

    @Override
    public String getDescription() {
        return "Stand-in advancement " + key;
    }

    @Override
    public ItemStack getIcon() {
        return new ItemStack(Material.STONE);
    }

    @Override
    public boolean shouldAnnounceChat() {
        return true;
    }

    @Override
    public AdvancementDisplayType getType() {
        return frame;
    }
}
