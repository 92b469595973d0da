/*
 * Turns Bukkit join and quit events into the core's own event types and hands them to the core,
 * passing only the player's name.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * This is where join and quit go into the core.
 */
public class CoreListener implements Listener {

    private final McSyncCommon common;

    public CoreListener(McSyncCommon common) {
        this.common = common;
    }


    /** Runs last, after other plugins have handled the join. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Only the name goes to the core; the player's UUID is not part of the core event.
        this.common.onJoin(new eu.mc.sync.logic.model.player.PlayerJoinEvent(event.getPlayer().getName()));
    }


    /** Runs first, before other plugins handle the quit. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        this.common.onQuit(new eu.mc.sync.logic.model.player.PlayerQuitEvent(event.getPlayer().getName()));
    }

}
