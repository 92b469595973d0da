/*
 * The platform-neutral core, one per running plugin. The constructor makes only the chat mutes and
 * the reply memory, which the platform needs before init. init builds and starts every service in
 * order: the error reporter, the bot API client, the interaction queue, the downstream poll and
 * stream, the live console and command catalogue, link gate, connect, invite and emojis, rank and
 * ban sources, console warnings, the capability and performance reports and, with update.mode
 * notify, the update check. shutdown stops them in
 * reverse under one deadline and copes with a partial start. The on* methods are called from many
 * threads; each one is guarded, so a failure is reported instead of reaching the caller.
 */
package eu.mc.sync.logic;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.service.DownstreamService;
import eu.mc.sync.logic.service.EventCoordinator;
import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.command.BanListWatch;
import eu.mc.sync.logic.services.connect.ConnectResult;
import eu.mc.sync.logic.services.connect.ConnectService;
import eu.mc.sync.logic.services.console.ConsoleWarnings;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.logic.services.invite.DiscordInvite;
import eu.mc.sync.logic.services.link.LinkGate;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.logic.services.message.EmojiRefresher;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.player.McSyncCommandReplies;
import eu.mc.sync.logic.services.player.McSyncStatus;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.logic.services.scene.SceneRequests;
import eu.mc.sync.logic.services.status.CapabilityReporter;
import eu.mc.sync.logic.services.status.PerformanceReporter;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.logic.services.status.ServerCapabilities;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.ApiCapabilities;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.update.UpdateCheck;
import eu.mc.sync.update.UpdateMode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds and drives every service of one running MC-Sync.
 */
public final class McSyncCommon {

    /** The whole shutdown, the last sends of the queue included, ends within this time. */
    static final long SHUTDOWN_MILLIS = 8_000L;

    /** The username of events that no player caused. */
    static final String SERVER = "Server";

    static final String CONSOLE = "console";
    static final String BAN = "ban";
    static final String PARDON = "pardon";
    static final String RANK_CHANGED = "rank_changed";
    static final String LINK_REQUEST = "link_request";
    static final String PERFORMANCE = "performance";
    static final String CAPABILITIES = "capabilities";

    private final PlatformAdapter platform;
    private final DiscordChatMutes mutes;
    private final DiscordReplies replies = new DiscordReplies();

    private volatile DiscordApi api;
    private volatile InteractionService interactions;
    private volatile EventCoordinator events;
    private volatile DownstreamService downstream;
    private volatile LinkGate linkGate;
    private volatile ConnectService connector;
    private volatile DiscordInvite invite;
    private volatile EmojiRefresher emojis;
    private volatile LuckPermsRanks luckPerms;
    private volatile BanListWatch bans;
    private volatile ConsoleWarnings consoleWarnings;
    private volatile CapabilityReporter capabilities;
    private volatile PerformanceReporter performance;
    private volatile UpdateCheck updates;
    private volatile boolean warningsHooked;

    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;
        // Made here, because the platform is handed the mutes before init runs.
        this.mutes = new DiscordChatMutes(platform.muteStore());
    }

    /** Builds and starts everything; a failure is logged and leaves what started for shutdown. */
    public void init() {
        try {
            ErrorReporter.install(platform, (message, meta) -> send(ErrorReporter.TYPE, SERVER, message, meta));
            PerformanceSample.markStart();
            String proxyNotice = BehindProxy.ignoredNotice(platform);
            if (proxyNotice != null) {
                platform.logWarning(proxyNotice);
            }

            DiscordApi client = new DiscordApi(platform, mutes, replies);
            api = client;
            InteractionService queue = new InteractionService(platform, client,
                    platform.getQueueSettings(), platform.queueDirectory());
            queue.start();
            interactions = queue;
            events = new EventCoordinator(platform, queue);
            downstream = new DownstreamService(platform, client);
            downstream.start();
            client.startLiveConsole();
            client.startCommandCatalogue();
            client.startTimelapse();

            linkGate = new LinkGate(platform, client.errorState());
            connector = new ConnectService(platform, client.errorState());
            invite = new DiscordInvite(platform, client.errorState());
            emojis = new EmojiRefresher(platform, client.errorState());
            emojis.start();

            luckPerms = new LuckPermsRanks();
            luckPerms.attach(platform, this::onRanks);
            // A proxy has no ban list of its own.
            if (!platform.isProxy()) {
                bans = new BanListWatch(platform::bannedPlayers, new BanListWatch.Sink() {
                    @Override
                    public void banned(BanEntry entry) {
                        onExternalBan(entry);
                    }

                    @Override
                    public void pardoned(BanEntry entry) {
                        onExternalPardon(entry);
                    }
                });
                bans.start();
            }

            // A platform that forwards its own console warnings would otherwise send each twice.
            if (platform.forwardsConsoleWarnings()) {
                warningsHooked = true;
            } else {
                consoleWarnings = new ConsoleWarnings(this::onConsoleLine);
                warningsHooked = consoleWarnings.attach();
            }
            capabilities = new CapabilityReporter(platform,
                    () -> ServerCapabilities.collect(platform, client.isLiveConsoleAvailable(), warningsHooked,
                            newerVersion(), client.fileCapability(), client.directFileCapability(),
                            client.mapCapability(), client.mapWorlds(), client.timelapseCapability(),
                            client.timelapseRenderCapability()),
                    snapshot -> send(CAPABILITIES, SERVER, null, snapshot));
            capabilities.start();
            performance = new PerformanceReporter(platform,
                    sample -> send(PERFORMANCE, SERVER, null, sample.toMeta()));
            performance.start();
            if (UpdateMode.parse(platform.getUpdateMode()) == UpdateMode.NOTIFY) {
                updates = new UpdateCheck(platform, client.errorState());
                updates.start();
            }

            if (!ApiToken.isConfigured(platform.getApiToken())) {
                platform.logWarning("MC-Sync: no API token configured. Run /mcsync connect <code> with the"
                        + " code Discord or the dashboard shows, or set api.token in the config.");
            }
        } catch (RuntimeException | LinkageError e) {
            platform.logSevere("MC-Sync could not start completely: " + e);
        }
    }

    /** Stops everything in order within one deadline; safe after a partial init and twice. */
    public void shutdown() {
        Deadline deadline = Deadline.in(SHUTDOWN_MILLIS);
        UpdateCheck updates = this.updates;
        this.updates = null;
        if (updates != null) {
            updates.stop();
        }
        PerformanceReporter performance = this.performance;
        this.performance = null;
        if (performance != null) {
            performance.stop();
        }
        CapabilityReporter capabilities = this.capabilities;
        this.capabilities = null;
        if (capabilities != null) {
            capabilities.stop();
        }
        BanListWatch bans = this.bans;
        this.bans = null;
        if (bans != null) {
            bans.stop();
        }
        LuckPermsRanks luckPerms = this.luckPerms;
        this.luckPerms = null;
        if (luckPerms != null) {
            luckPerms.detach();
        }
        ConsoleWarnings consoleWarnings = this.consoleWarnings;
        this.consoleWarnings = null;
        if (consoleWarnings != null) {
            consoleWarnings.detach();
        }
        EmojiRefresher emojis = this.emojis;
        this.emojis = null;
        if (emojis != null) {
            emojis.stop();
        }
        events = null;
        InteractionService interactions = this.interactions;
        this.interactions = null;
        if (interactions != null) {
            interactions.shutdown(deadline);
        }
        // Stops the poll and then the whole API client, stream, commands and files included.
        DownstreamService downstream = this.downstream;
        this.downstream = null;
        DiscordApi api = this.api;
        this.api = null;
        if (downstream != null) {
            downstream.shutdown(deadline);
        } else if (api != null) {
            api.shutdown(deadline);
        }
        ErrorReporter.uninstall();
        SceneRequests.reset();
        ApiCapabilities.reset();
        // The link gate, connect and invite keep no running work; their idle threads retire.
    }

    // ---------------------------------------------------------------- game events

    public DiscordChatMutes mutes() {
        return mutes;
    }

    public DiscordReplies replies() {
        return replies;
    }

    public void onJoin(PlayerJoinEvent event) {
        EventCoordinator coordinator = events;
        guard(() -> {
            if (coordinator != null) coordinator.handleJoin(event);
        });
    }

    public void onQuit(PlayerQuitEvent event) {
        EventCoordinator coordinator = events;
        LuckPermsRanks ranks = luckPerms;
        guard(() -> {
            // A returning player's ranks are announced again.
            if (ranks != null) ranks.forget(event.getPlayerName());
            if (coordinator != null) coordinator.handleQuit(event);
        });
    }

    public void onChat(ChatEvent event) {
        EventCoordinator coordinator = events;
        guard(() -> {
            if (coordinator != null) coordinator.handleChat(event);
        });
    }

    public void onDeath(PlayerDeathEvent event) {
        EventCoordinator coordinator = events;
        guard(() -> {
            if (coordinator != null) coordinator.handleDeath(event);
        });
    }

    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        EventCoordinator coordinator = events;
        guard(() -> {
            if (coordinator != null) coordinator.handleAdvancement(event);
        });
    }

    /** A warning or error line from the server log, already rate-limited and cut. */
    public void onConsoleLine(String level, String message) {
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("level", level);
        send(CONSOLE, SERVER, message, meta);
    }

    public void onExternalBan(BanEntry entry) {
        send(BAN, entry.getName(), entry.getReason(), banMeta(entry));
    }

    public void onExternalPardon(BanEntry entry) {
        send(PARDON, entry.getName(), entry.getReason(), banMeta(entry));
    }

    /** The player's groups, lower-cased and sorted. */
    public void onRanks(String player, List<String> groups) {
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("groups", String.join(",", groups));
        send(RANK_CHANGED, player, String.join(", ", groups), meta);
    }

    /** A player asks to link the account with the code Discord's /link gave. */
    public void onLinkRequest(String name, String uuid, String code) {
        Map<String, String> meta = new LinkedHashMap<>();
        if (uuid != null) meta.put("uuid", uuid);
        meta.put("code", code);
        send(LINK_REQUEST, name, null, meta);
    }

    /** Shows the player's answer in game and sends it to Discord as a reply. */
    public void onDiscordReply(String player, DiscordReplies.Target target, String text) {
        InteractionService queue = interactions;
        guard(() -> {
            platform.broadcast(McSyncCommandReplies.replyEcho(player, target, text));
            if (queue != null) queue.handleReply(player, target.getDiscordId(), text);
        });
    }

    private static Map<String, String> banMeta(BanEntry entry) {
        Map<String, String> meta = new LinkedHashMap<>();
        put(meta, "source", entry.getSource());
        put(meta, "created", entry.getCreated());
        put(meta, "expires", entry.getExpires());
        put(meta, "reason", entry.getReason());
        put(meta, "uuid", entry.getUuid());
        return meta;
    }

    private static void put(Map<String, String> meta, String key, String value) {
        if (value != null) {
            meta.put(key, value);
        }
    }

    private void send(String type, String username, String message, Map<String, String> meta) {
        InteractionService queue = interactions;
        guard(() -> {
            if (queue != null) queue.send(type, username, message, meta);
        });
    }

    private void guard(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            platform.logDebug("MC-Sync: event failed: " + e);
            ErrorReporter.capture("events", e);
        }
    }

    // ---------------------------------------------------------------- commands

    /** Blocks up to the gate's timeout; never null. */
    public LinkGate.Decision checkLink(String uuid, String name) {
        LinkGate gate = linkGate;
        return (gate != null ? gate : new LinkGate(platform, new ApiErrorState(platform))).check(uuid, name);
    }

    /**
     * Redeems a connect code; a saved token is used at once.
     *
     * @return false while another code is being redeemed
     */
    public boolean connect(String code, Consumer<List<String>> later) {
        ConnectService current = connector;
        ConnectService service = current != null ? current : new ConnectService(platform, new ApiErrorState(platform));
        return service.redeem(code, result -> {
            TokenSave save = null;
            if (result.kind() == ConnectResult.Kind.CONNECTED) {
                try {
                    save = platform.saveApiToken(result.token());
                } catch (RuntimeException e) {
                    save = TokenSave.failed(null, e.toString());
                }
                if (save != null && save.isSaved()) {
                    applyNewToken();
                }
            }
            later.accept(McSyncCommandReplies.connected(result, save));
        });
    }

    /** Hands the server's invite to {@code done} on a worker thread. */
    public void discordInvite(Consumer<DiscordInvite.Invite> done) {
        DiscordInvite current = invite;
        (current != null ? current : new DiscordInvite(platform, new ApiErrorState(platform))).fetch(done);
    }

    public boolean isStreamConnected() {
        DiscordApi client = api;
        return client != null && client.isMessageStreamConnected();
    }

    /** The newer build the update check found, or null. */
    public String newerVersion() {
        UpdateCheck check = updates;
        return check == null ? null : check.newerVersion();
    }

    public String downloadPage() {
        UpdateCheck check = updates;
        return check == null ? null : check.downloadPage();
    }

    /** The queue and API state for /mcsync status; null before init. */
    public McSyncStatus.Delivery delivery() {
        DiscordApi client = api;
        InteractionService queue = interactions;
        if (client == null || queue == null) {
            return null;
        }
        McSyncStatus.Delivery delivery = queue.delivery(client.skippedStreamEvents(), client.interactionsRefusedSince());
        ApiErrorState errors = client.errorState();
        return errors.isRejected()
                ? delivery.tokenRejected(errors.rejectedSince(), errors.millisUntilProbe())
                : delivery;
    }

    /** The client-mod line of /mcsync status, or null where it means nothing. */
    public String clientModStatus() {
        try {
            return platform.isProxy() ? null
                    : McSyncStatus.clientModLine(platform.clientMods(), platform.onlinePlayers().size());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String apiToken() {
        return platform.getApiToken();
    }

    /**
     * After a reload: applies a new token at once.
     *
     * @return whether the token changed
     */
    public boolean afterReload(String before) {
        boolean changed = !ApiToken.clean(before).equals(ApiToken.clean(platform.getApiToken()));
        if (changed) {
            applyNewToken();
        } else {
            CapabilityReporter reporter = capabilities;
            if (reporter != null) reporter.reportSoon();
        }
        return changed;
    }

    /** Drops what the old token earned and connects with the new one now. */
    private void applyNewToken() {
        DiscordApi client = api;
        if (client != null) {
            client.errorState().forgetRejection();
            client.reconnect();
        }
        EmojiRefresher emojiRefresher = emojis;
        if (emojiRefresher != null) emojiRefresher.tokenChanged();
        DiscordInvite current = invite;
        if (current != null) current.forget();
        CapabilityReporter reporter = capabilities;
        if (reporter != null) reporter.reportSoon();
        InteractionService queue = interactions;
        if (queue != null) queue.wake();
        UpdateCheck check = updates;
        if (check != null) check.checkSoon();
    }
}
