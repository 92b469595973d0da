/*
 * Enforces the link gate in two steps. During the asynchronous pre-login, it asks the core whether
 * the UUID and name are linked and stores any refusal message keyed by UUID. At the later login
 * step, that entry is removed and the login is disallowed with it. The login listener is
 * registered lazily and at most once, on Paper's validation event through reflection or on
 * PlayerLoginEvent. The refusal map is shared between the pre-login thread and the login step.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.link.LinkGate;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;

/**
 * Applies the link gate at login.
 *
 * <p>The link is checked on {@link AsyncPlayerPreLoginEvent}; a refusal is remembered and applied
 * later, on Paper's login validation event if there is one, otherwise on the
 * {@link PlayerLoginEvent}.</p>
 *
 * <p>A refusal is kept only briefly: if the login has not been seen within a minute, it is
 * dropped.</p>
 */
final class LinkGateListener implements Listener {

    /** Beyond this a remembered refusal is dropped. */
    private static final long STALE_MILLIS = 60_000;


    private final Plugin plugin;
    private final Server server;
    private final McSyncCommon common;

    /** Paper's login validation event, or {@code null} to fall back to {@link PlayerLoginEvent}. */
    private final PaperLoginEvent paperLogin;
    /**
     * Checks the bypass permission for a player who is not online yet; it is only consulted when
     * the Paper event is in use.
     */
    private final Predicate<UUID> offlineBypass;

    /** Refusals decided before login, applied at login. */
    private final Map<UUID, Refusal> refused = new ConcurrentHashMap<>();

    /** Set once the login listener is registered. */
    private boolean listeningToLogins;


    LinkGateListener(Plugin plugin, McSyncCommon common) {
        this(plugin, common, PaperLoginEvent.find(), new OfflineBypass(plugin.getServer()));
    }


    LinkGateListener(Plugin plugin, McSyncCommon common, PaperLoginEvent paperLogin,
            Predicate<UUID> offlineBypass) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        this.common = common;
        this.paperLogin = paperLogin;
        this.offlineBypass = offlineBypass;
    }


    /**
     * Checks the link before login and remembers a refusal for the login step.
     *
     * <p>Logins that another plugin has already refused are skipped.</p>
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        UUID uuid = event.getUniqueId();

        // Operators are exempt from the link gate.
        if (server.getOfflinePlayer(uuid).isOp()) {
            return;
        }

        LinkGate.Decision decision = common.checkLink(uuid.toString(), event.getName());
        // Pruning runs for every checked login, allowed or refused, before the decision is acted
        // on; apart from consumption at login, it is the only place old refusals are dropped.
        forgetStale();

        if (decision.isAllowed()) {
            return;
        }

        // On Paper the bypass permission is checked here; otherwise it is checked at login.
        if (paperLogin != null && offlineBypass.test(uuid)) {
            return;
        }

        // The listener is registered before the refusal is stored, so every stored refusal has a
        // login step to consume it; a second refusal for the same UUID replaces the first.
        listenToLogins();
        this.refused.put(uuid, new Refusal(decision.message()));
    }


    /** Whether the login listener has been registered. */
    synchronized boolean isListeningToLogins() {
        return this.listeningToLogins;
    }


    /** Installs the login listener only when something has to be refused at all. */
    private synchronized void listenToLogins() {
        // Being synchronized, this check keeps two concurrent pre-logins from registering the
        // listener twice.
        if (this.listeningToLogins) {
            return;
        }

        if (paperLogin != null) {
            // The event type is only known at runtime, so it is registered with an executor.
            plugin.getServer().getPluginManager()
                    .registerEvent(paperLogin.type(), new ValidateStep(), EventPriority.HIGH,
                            (listener, event) -> onValidate(event), plugin);
        } else {
            plugin.getServer().getPluginManager().registerEvents(new LoginStep(), plugin);
        }

        this.listeningToLogins = true;
    }


    /** Withdraws the permission to enter from those who were refused before login. */
    void onLogin(PlayerLoginEvent event) {
        // The entry is removed before any check, so it is consumed even when the login was already
        // denied or the player has the bypass.
        Refusal refusal = this.refused.remove(event.getPlayer().getUniqueId());
        if (refusal == null || event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            return;
        }

        // Whoever has the bypass permission is let in.
        if (event.getPlayer().hasPermission("mcsync.link.bypass")) {
            return;
        }

        event.disallow(PlayerLoginEvent.Result.KICK_OTHER, refusal.message);
    }


    /**
     * Applies a refusal only while the event is still allowed: if another plugin has already
     * refused the login, it stays as it is.
     */
    void onValidate(Event event) {
        // Ignores events of any other type that reach the executor.
        if (!paperLogin.type().isInstance(event)) {
            return;
        }

        try {
            UUID uuid = paperLogin.playerId(event);
            Refusal refusal = uuid == null ? null : this.refused.remove(uuid);

            if (refusal != null && paperLogin.isAllowed(event)) {
                paperLogin.refuse(event, refusal.message);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // If the reflective access fails, the login goes on without the refusal, and only a
            // warning is logged.
            this.plugin.getLogger().warning("Link gate: could not apply a refusal: " + e);
        }
    }


    /** Listener handle for the login step registered on Paper's validation event. */
    final class ValidateStep implements Listener { }


    /** Login step on {@link PlayerLoginEvent}, used without Paper. */
    final class LoginStep implements Listener {

        @EventHandler(priority = EventPriority.HIGH)
        public void onLogin(PlayerLoginEvent event) {
            LinkGateListener.this.onLogin(event);
        }

    }


    private void forgetStale() {
        long now = System.currentTimeMillis();
        // A refusal made at time t is removed by a pruning run after t + 60,000 ms, for example at
        // 60,001 ms but not at 60,000.
        this.refused.values().removeIf(refusal -> now - refusal.at > STALE_MILLIS);
    }


    /** What someone is turned away for. */
    private static final class Refusal {

        private final String message;
        private final long at = System.currentTimeMillis();

        private Refusal(String message) {
            this.message = message;
        }

    }

}
