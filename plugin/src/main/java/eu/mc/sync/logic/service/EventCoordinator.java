/*
 * Sits between platform event listeners and InteractionService: each handler drops events for
 * vanished players, logs joins, quits and deaths when dev mode is on, and forwards the event
 * unchanged. Chat is forwarded without a vanish check, and server switches and advancements are
 * forwarded without logging. The vanish lookup is the only step that can stop an event.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Central handler for all game events: gates them (vanish check, dev-mode
 * logging) and hands them to the {@link InteractionService}.
 */
public class EventCoordinator {

    private final PlatformAdapter     platform;
    private final InteractionService  interactionService;

    public EventCoordinator(PlatformAdapter platform,
                            InteractionService interactionService) {
        this.platform            = platform;
        this.interactionService  = interactionService;
    }

    public void handleJoin(PlayerJoinEvent event) {
        // The vanish check runs before logging, so a vanished player's join leaves no dev-mode
        // line either.
        if (vanished(event.getPlayerName())) return;
        logEventIfDevMode("Player " + event.getPlayerName() + " joined the game!");
        interactionService.handleJoin(event);
    }

    public void handleQuit(PlayerQuitEvent event) {
        if (vanished(event.getPlayerName())) return;
        logEventIfDevMode("Player " + event.getPlayerName() + " left the game!");
        interactionService.handleQuit(event);
    }

    public void handleServerSwitch(String playerName, String uuid,
                                   String fromServer, String toServer) {
        if (vanished(playerName)) return;
        interactionService.handleServerSwitch(playerName, uuid, fromServer, toServer);
    }

    public void handleDeath(PlayerDeathEvent event) {
        if (vanished(event.getPlayerName())) return;
        logEventIfDevMode("Player " + event.getPlayerName() + " died!");
        interactionService.handleDeath(event);
    }

    public void handleChat(ChatEvent event) {
        // No vanish gate here: every chat event reaches the InteractionService.
        interactionService.handleChat(event);
    }

    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        if (vanished(event.getPlayerName())) return;
        interactionService.handleAdvancement(event);
    }

    /** Best-effort, fail-open vanish check: a lookup error must never drop an event. */
    private boolean vanished(String playerName) {
        try {
            return platform.isVanished(playerName);
        } catch (RuntimeException e) {
            platform.logDebug("Could not tell whether " + playerName + " is vanished: " + e);
            return false;
        }
    }

    private void logEventIfDevMode(String msg) {
        // Dev mode is read on every call rather than cached in this class.
        if (platform.getDevMode()) platform.logInfo(msg);
    }
}
