/*
 * Declares the player reads a platform may offer. Most methods default to "nothing to offer"
 * (empty, null or false), so a platform overrides only what it can read; only the whitelist and
 * ban list must be implemented. visiblePlayers combines onlinePlayers with isVanished.
 */
package eu.mc.sync.platform;

import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.inventory.PlayerInventory;
import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.Surroundings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Player reads offered by a platform.
 */
public interface PlayerView {

    /**
     * The context of an online player, keyed by the {@link PlayerContext} keys - empty when the platform has nothing to
     * offer.
     */
    default Map<String, String> playerContext(String onlineName)
    {
        // Keys follow PlayerContext; a key the platform has no reading for is simply absent.
        return Collections.emptyMap();
    }

    /**
     * What stands near a player, or null when the platform cannot read it.
     */
    default Surroundings surroundings(String player)
    {
        return null;
    }

    /**
     * The scene around a player, or null when the platform cannot capture it.
     */
    default SceneCapture sceneCapture(String onlineName)
    {
        return null;
    }

    /**
     * Run a task on the server thread on the platform's next tick. Returns whether the task was accepted; the default
     * refuses.
     */
    default boolean runNextTick(java.lang.Runnable task)
    {
        // A false return means the task will not run, so the caller must not wait for it.
        return false;
    }

    /**
     * Whether the platform hides the player as vanished. The default is "not vanished".
     */
    default boolean isVanished(String onlineName)
    {
        return false;
    }

    /**
     * The online players that are not vanished.
     */
    default List<String> visiblePlayers()
    {
        // A new list on each call, with isVanished asked once per online name; with both defaults
        // it is an empty list.
        List<String> visible = new ArrayList<>();
        for (String name : onlinePlayers()) {
            if (!isVanished(name)) {
                visible.add(name);
            }
        }
        return visible;
    }

    /**
     * The keys {@link #playerContext(String)} can fill - empty by default.
     */
    default List<String> playerContextKeys()
    {
        return Collections.emptyList();
    }

    /**
     * Whether the platform can read player inventories at all.
     */
    default boolean readsInventories()
    {
        // Separate from inventory(), so callers can check support before asking for a single
        // player.
        return false;
    }

    /**
     * Everything a player carries, or null when it cannot be read.
     */
    default PlayerInventory inventory(String onlineName)
    {
        return null;
    }

    /**
     * The players that are currently online - empty by default.
     */
    default List<String> onlinePlayers()
    {
        return Collections.emptyList();
    }

    /**
     * The whitelisted players.
     */
    List<String> whitelistedPlayers();

    /**
     * The currently banned players with their ban entries.
     */
    List<BanEntry> bannedPlayers();

    /**
     * The ban sources the platform reads - only vanilla by default.
     */
    default List<String> banSources()
    {
        // The returned list cannot be changed by the caller.
        return Collections.singletonList("vanilla");
    }

    /**
     * The rank source used as a fallback, or null for none.
     */
    default String fallbackRankSource()
    {
        // null means no fallback rank source.
        return null;
    }
}
