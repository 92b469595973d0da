/*
 * Turns game and server events into InteractionTOs and delivers them in batches through
 * DiscordApi.sendInteractionBatch. Events wait in one FIFO queue, bounded by QueueSettings, and in
 * a journal file in the queue directory, so they survive a restart or crash: every event is
 * appended as a line, a "done" line marks everything up to a sequence number as finished, and a
 * "batch" line records the id of the batch being sent, so a batch resent after a restart keeps
 * its id. The journal is rewritten only when the queue empties or mostly holds finished lines.
 * One daemon thread sends; a CoalescingTimer arms it, so a burst of events goes out as one batch.
 * A batch is resent unchanged under the same id until the bot delivers or discards it; a drop
 * from the head (too old, queue full) dissolves it. Deaths and advancements carry a scene capture
 * when the bot asks for one, and SceneWaits keeps each player's later events behind it.
 */
package eu.mc.sync.logic.services.interaction;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.config.FileConfig;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.CoalescingTimer;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.player.McSyncStatus;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.logic.services.scene.SceneBudget;
import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.SceneRequests;
import eu.mc.sync.logic.services.scene.SceneWaits;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.SendOutcome;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Queues the server's events for Discord and sends them in batches.
 */
public class InteractionService {

    public static final String JOIN = "join";
    public static final String QUIT = "quit";
    public static final String SERVER_SWITCH = "server_switch";
    /** Chat, and a player's reply to a Discord message. */
    public static final String MESSAGE = "message";
    public static final String DEATH = "death";
    public static final String ADVANCEMENT = "advancement";
    /** Meta key of the captured scene, the JSON of Surroundings. */
    public static final String SCENE = "scene";
    /** Meta key of the Discord message a reply answers. */
    public static final String REPLY_TO = "reply_to";

    /** The journal file in the queue directory. */
    static final String JOURNAL = "interactions.jsonl";
    /** Events per batch at most. */
    static final int MAX_BATCH = 100;
    /** How long a new event waits for others to join its batch. */
    static final long LINGER_MILLIS = 500L;
    /** Longest single send at shutdown, and the number of batches tried then. */
    static final int SHUTDOWN_SEND_MILLIS = 3000;
    static final int SHUTDOWN_BATCHES = 3;
    /** Finished lines the journal may carry before it is rewritten, beyond the live ones. */
    static final long COMPACT_SLACK = 64 * 1024L;

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final QueueSettings settings;
    private final Path journal;
    /** Wall clock in epoch milliseconds; ages survive a restart. */
    private final LongSupplier clock;
    private final boolean behindProxy;
    private final String serverName;
    private final Gson gson = new Gson();
    private final SceneWaits sceneWaits;
    private final SceneBudget sceneBudget = new SceneBudget();
    private final ScheduledThreadPoolExecutor sender =
            new ScheduledThreadPoolExecutor(1, DaemonThreads.factory("interactions"));
    private final CoalescingTimer timer = new CoalescingTimer(sender, this::drain);

    // Everything below is guarded by this object's monitor.
    private final ArrayDeque<Entry> queue = new ArrayDeque<>();
    private final BackoffPolicy backoff = new BackoffPolicy(2_000L, 60_000L);
    private long bytes;
    /** Size of the journal file; -1 once the queue lives in memory only. */
    private long journalBytes;
    private long nextSeq = 1;
    /** The batch being sent: its id and how many entries from the head it holds. */
    private String batchId;
    private int inFlight;
    /** No send before this wall-clock time. */
    private long notBefore;
    private long tooOld;
    private long queueFull;
    private long refused;
    private long lostAtShutdown;
    private long unreachableSince;
    private boolean stopped;

    public InteractionService(PlatformAdapter platform, DiscordApi api, QueueSettings settings, File directory) {
        this(platform, api, settings, directory, System::currentTimeMillis);
    }

    /** Takes the clock, so the age limit can be tried without waiting. */
    InteractionService(PlatformAdapter platform, DiscordApi api, QueueSettings settings, File directory,
                       LongSupplier clock) {
        this.platform = platform;
        this.api = api;
        this.settings = settings == null ? QueueSettings.defaults() : settings;
        this.journal = directory == null ? null : directory.toPath().resolve(JOURNAL);
        this.journalBytes = directory == null ? -1 : 0;
        this.clock = clock;
        this.behindProxy = BehindProxy.applies(platform);
        this.serverName = behindProxy ? platform.proxyServerName() : null;
        this.sceneWaits = new SceneWaits(platform::runNextTick, e -> ErrorReporter.capture("scene", e));
        // A stopped sender runs nothing that was still waiting.
        sender.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        sender.setRemoveOnCancelPolicy(true);
    }

    /** Reads the journal back, dropping what is too old or over the bounds, and starts sending. */
    public void start() {
        boolean waiting;
        synchronized (this) {
            load();
            waiting = !queue.isEmpty();
        }
        if (waiting) {
            arm(0);
        }
    }

    // ---------------------------------------------------------------- events

    public void handleJoin(PlayerJoinEvent event) {
        player(event.getPlayerName(), JOIN, null, context(event.getPlayerName()));
    }

    public void handleQuit(PlayerQuitEvent event) {
        player(event.getPlayerName(), QUIT, null, context(event.getPlayerName()));
    }

    /** A proxy's player moving between its servers. */
    public void handleServerSwitch(String playerName, String uuid, String fromServer, String toServer) {
        Map<String, String> meta = new LinkedHashMap<>();
        put(meta, "uuid", uuid);
        put(meta, "from", fromServer);
        put(meta, "to", toServer);
        player(playerName, SERVER_SWITCH, null, meta);
    }

    public void handleChat(ChatEvent event) {
        player(event.getPlayerName(), MESSAGE, event.getMessage(), context(event.getPlayerName()));
    }

    /** A player's answer to a Discord message. */
    public void handleReply(String playerName, String replyTo, String text) {
        Map<String, String> meta = context(playerName);
        put(meta, REPLY_TO, replyTo);
        player(playerName, MESSAGE, text, meta);
    }

    /** Runs on the server thread, where the scene can be captured. */
    public void handleDeath(PlayerDeathEvent event) {
        Map<String, String> meta = context(event.getPlayerName());
        meta.putAll(event.getDetails().toMeta());
        withScene(SceneRequests.DEATH, event.getPlayerName(), DEATH, event.getDeathMessage(), meta);
    }

    /** Runs on the server thread, where the scene can be captured. */
    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        Map<String, String> meta = context(event.getPlayerName());
        put(meta, "advancement", event.getAdvancementKey());
        put(meta, "title", event.getTitle());
        put(meta, "title_key", event.getTitleKey());
        put(meta, "description", event.getDescription());
        put(meta, "description_key", event.getDescriptionKey());
        put(meta, "icon", event.getIcon());
        put(meta, "frame", event.getFrame());
        String message = event.getTitle() != null ? event.getTitle() : event.getAdvancementKey();
        withScene(SceneRequests.ADVANCEMENT, event.getPlayerName(), ADVANCEMENT, message, meta);
    }

    /** Queues any other event at once: bans, ranks, console lines, reports. */
    public void send(String type, String username, String message, Map<String, String> meta) {
        enqueue(new InteractionTO(username, InteractionTO.now(), type, message, meta));
    }

    /** A player's event, kept behind a scene capture still held for the same player. */
    private void player(String name, String type, String message, Map<String, String> meta) {
        InteractionTO event = new InteractionTO(name, InteractionTO.now(), type, message, meta);
        sceneWaits.then(name, () -> enqueue(event));
    }

    /**
     * Attaches the scene when the bot asked for this kind: a recent one for the same place, or a
     * capture within the scan budget, sent once it is ready.
     */
    private void withScene(String kind, String name, String type, String message, Map<String, String> meta) {
        String timestamp = InteractionTO.now();
        if (SceneRequests.wants(kind)) {
            String place = SceneBudget.placeOf(meta);
            String reused = sceneBudget.reuse(name, place);
            SceneCapture capture = null;
            try {
                capture = reused == null && sceneBudget.tryScan() ? platform.sceneCapture(name) : null;
            } catch (RuntimeException | LinkageError e) {
                // The event still goes, without a scene.
                ErrorReporter.capture("scene", e);
            }
            put(meta, SCENE, reused);
            if (capture != null) {
                sceneWaits.capture(name, capture, surroundings -> {
                    String json = surroundings == null ? null : surroundings.toJson();
                    sceneBudget.remember(name, place, json);
                    put(meta, SCENE, json);
                    enqueue(new InteractionTO(name, timestamp, type, message, meta));
                });
                return;
            }
        }
        InteractionTO event = new InteractionTO(name, timestamp, type, message, meta);
        sceneWaits.then(name, () -> enqueue(event));
    }

    private Map<String, String> context(String name) {
        Map<String, String> meta = new LinkedHashMap<>();
        try {
            Map<String, String> context = platform.playerContext(name);
            if (context != null) {
                meta.putAll(context);
            }
        } catch (RuntimeException e) {
            platform.logDebug("No context for " + name + ": " + e);
        }
        return meta;
    }

    private static void put(Map<String, String> meta, String key, String value) {
        if (value != null) {
            meta.put(key, value);
        }
    }

    // ---------------------------------------------------------------- queue

    /**
     * Adds the event to the queue and journal; nothing is queued without a token, and behind a
     * proxy only the forwarded types go, tagged.
     */
    void enqueue(InteractionTO event) {
        if (!ApiToken.isConfigured(platform.getApiToken())) {
            return;
        }
        if (behindProxy) {
            if (!BehindProxy.forwards(event.getInteractionType())) {
                return;
            }
            event = BehindProxy.tagged(event, serverName);
        }
        long delay;
        synchronized (this) {
            if (stopped) {
                return;
            }
            long now = clock.getAsLong();
            Line line = new Line();
            line.seq = nextSeq++;
            line.at = now;
            line.event = event;
            Entry entry = new Entry(line.seq, now, event, gson.toJson(line));
            queue.addLast(entry);
            bytes += entry.size;
            append(entry.json);
            dropOverBounds();
            delay = Math.max(LINGER_MILLIS, notBefore - now);
        }
        arm(delay);
    }

    /** After a token change: send what waits now instead of after the backoff. */
    public void wake() {
        synchronized (this) {
            notBefore = 0;
            backoff.reset();
        }
        arm(0);
    }

    private void arm(long delayMillis) {
        try {
            timer.runWithin(delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopping) {
            // The sender has shut down; the journal keeps what waits.
        }
    }

    /** One round of the sender thread. */
    private void drain() {
        List<Entry> batch;
        String id;
        synchronized (this) {
            expire();
            long wait = notBefore - clock.getAsLong();
            if (queue.isEmpty() || wait > 0) {
                if (!queue.isEmpty()) {
                    arm(wait);
                }
                return;
            }
            batch = takeBatch();
            id = batchId;
        }
        SendOutcome outcome;
        try {
            outcome = api.sendInteractionBatch(events(batch), id);
        } catch (RuntimeException e) {
            ErrorReporter.capture("interactions", e);
            outcome = SendOutcome.RETRY_LATER;
        }
        long next = settle(batch, id, outcome);
        if (next >= 0) {
            arm(next);
        }
    }

    /** The batch at the head: the one sent before, or a new one under a new id. */
    private List<Entry> takeBatch() {
        boolean formed = batchId == null;
        if (formed) {
            inFlight = Math.min(queue.size(), MAX_BATCH);
            batchId = UUID.randomUUID().toString();
        }
        List<Entry> batch = new ArrayList<>(queue).subList(0, inFlight);
        if (formed) {
            append(batchLine());
        }
        return batch;
    }

    /** The journal line naming the batch at the head. */
    private String batchLine() {
        Line line = new Line();
        line.batch = batchId;
        line.last = new ArrayList<>(queue).get(inFlight - 1).seq;
        return gson.toJson(line);
    }

    /**
     * Acts on the bot's answer; returns the delay of the next round, or -1 when nothing waits.
     * Delivered and discarded entries leave the queue; a retry keeps the batch as it is.
     */
    private synchronized long settle(List<Entry> batch, String id, SendOutcome outcome) {
        long now = clock.getAsLong();
        if (outcome == SendOutcome.RETRY_LATER) {
            boolean throttled = api.interactionsThrottled();
            if (!throttled && !api.errorState().isRejected() && unreachableSince == 0) {
                unreachableSince = now;
            }
            long delay = Math.max(api.interactionRetryAfterMillis(),
                    throttled ? LINGER_MILLIS : backoff.nextDelayMillis());
            notBefore = now + delay;
            return delay;
        }
        backoff.reset();
        unreachableSince = 0;
        notBefore = 0;
        Set<Entry> sent = Collections.newSetFromMap(new IdentityHashMap<>());
        sent.addAll(batch);
        int done = 0;
        for (Entry entry : queue) {
            if (!sent.contains(entry)) {
                break;
            }
            done++;
        }
        if (outcome == SendOutcome.DISCARD) {
            refused += done;
        }
        if (id.equals(batchId)) {
            batchId = null;
            inFlight = 0;
        }
        dropHead(done);
        return queue.isEmpty() ? -1 : 0;
    }

    /** Drops the entries older than the age limit; the queue is in arrival order. */
    private void expire() {
        long limit = clock.getAsLong() - settings.maxAgeMillis();
        int old = 0;
        for (Entry entry : queue) {
            if (entry.at >= limit) {
                break;
            }
            old++;
        }
        tooOld += old;
        dropHead(old);
    }

    /** Drops the oldest entries while there are too many or they take too much room. */
    private void dropOverBounds() {
        int over = 0;
        long size = bytes;
        for (Entry entry : queue) {
            if (queue.size() - over <= settings.maxEvents() && size <= settings.maxBytes()) {
                break;
            }
            over++;
            size -= entry.size;
        }
        queueFull += over;
        dropHead(over);
    }

    /** Removes entries from the head, which dissolves the batch there, and journals it. */
    private void dropHead(int count) {
        if (count <= 0) {
            return;
        }
        long last = 0;
        for (int i = 0; i < count; i++) {
            Entry entry = queue.pollFirst();
            bytes -= entry.size;
            last = entry.seq;
        }
        batchId = null;
        inFlight = 0;
        Line line = new Line();
        line.done = last;
        append(gson.toJson(line));
        compact();
    }

    private static List<InteractionTO> events(List<Entry> entries) {
        List<InteractionTO> events = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            events.add(entry.event);
        }
        return events;
    }

    // ---------------------------------------------------------------- journal

    private void append(String json) {
        if (journalBytes < 0) {
            return;
        }
        byte[] line = (json + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            Files.write(journal, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (journalBytes == 0) {
                FileConfig.ownerOnly(journal);
            }
            journalBytes += line.length;
        } catch (IOException e) {
            memoryOnly(e);
        }
    }

    /** Empties the journal with the queue, and rewrites it once it is mostly finished lines. */
    private void compact() {
        if (journalBytes >= 0 && (queue.isEmpty() || journalBytes > 2 * bytes + COMPACT_SLACK)) {
            rewrite();
        }
    }

    /** Writes the journal anew from the queue; an empty queue needs no file. */
    private void rewrite() {
        try {
            if (queue.isEmpty()) {
                Files.deleteIfExists(journal);
                journalBytes = 0;
                return;
            }
            StringBuilder text = new StringBuilder();
            for (Entry entry : queue) {
                text.append(entry.json).append('\n');
            }
            if (batchId != null) {
                text.append(batchLine()).append('\n');
            }
            byte[] content = text.toString().getBytes(StandardCharsets.UTF_8);
            FileConfig.writeOwnerOnly(journal, content);
            journalBytes = content.length;
        } catch (IOException e) {
            memoryOnly(e);
        }
    }

    private void memoryOnly(IOException e) {
        journalBytes = -1;
        platform.logWarning("MC-Sync: cannot write the event queue to " + journal
                + " (" + e + "); waiting events are kept in memory only until the next start.");
    }

    /** Reads the journal: events, minus those marked done, and the batch still being sent. */
    private void load() {
        if (journal == null) {
            return;
        }
        Map<Long, Entry> entries = new LinkedHashMap<>();
        String batch = null;
        long batchLast = 0;
        try {
            Files.createDirectories(journal.getParent());
            List<String> lines = Files.exists(journal)
                    ? Files.readAllLines(journal, StandardCharsets.UTF_8) : Collections.<String>emptyList();
            for (String text : lines) {
                Line line;
                try {
                    line = gson.fromJson(text, Line.class);
                } catch (JsonParseException e) {
                    continue; // a line cut short by a crash
                }
                if (line == null) {
                    continue;
                }
                if (line.event != null && line.seq != null && line.at != null) {
                    entries.put(line.seq, new Entry(line.seq, line.at, line.event, text));
                    nextSeq = Math.max(nextSeq, line.seq + 1);
                } else if (line.done != null) {
                    // Entries are in sequence order, so the finished ones are at the front.
                    Iterator<Long> seqs = entries.keySet().iterator();
                    while (seqs.hasNext() && seqs.next() <= line.done) {
                        seqs.remove();
                    }
                    batch = null;
                } else if (line.batch != null && line.last != null) {
                    batch = line.batch;
                    batchLast = line.last;
                }
            }
        } catch (IOException e) {
            memoryOnly(e);
        }
        for (Entry entry : entries.values()) {
            queue.addLast(entry);
            bytes += entry.size;
            if (batch != null && entry.seq <= batchLast) {
                inFlight++;
            }
        }
        batchId = inFlight > 0 ? batch : null;
        expire();
        dropOverBounds();
        if (journalBytes >= 0) {
            rewrite();
        }
    }

    // ---------------------------------------------------------------- status and shutdown

    /** The queue counters for /mcsync status. */
    public synchronized McSyncStatus.Delivery delivery(long streamSkipped, long refusedSince) {
        return new McSyncStatus.Delivery(queue.size(), tooOld, queueFull, refused, lostAtShutdown,
                streamSkipped, unreachableSince, refusedSince, journalBytes);
    }

    /**
     * Releases held scene events, stops the sender, tries a few last sends within the deadline
     * and leaves the rest in the journal; without one they are lost and counted.
     */
    public void shutdown(Deadline deadline) {
        sceneWaits.flush();
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        timer.cancel();
        sender.shutdown();
        try {
            sender.awaitTermination(deadline.remainingMillis(SHUTDOWN_SEND_MILLIS), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int round = 0; round < SHUTDOWN_BATCHES && sender.isTerminated(); round++) {
            long left = deadline.remainingMillis(SHUTDOWN_SEND_MILLIS);
            List<Entry> batch;
            String id;
            synchronized (this) {
                expire();
                if (queue.isEmpty() || left < 100) {
                    break;
                }
                batch = takeBatch();
                id = batchId;
            }
            SendOutcome outcome;
            try {
                outcome = api.sendInteractionBatch(events(batch), id, (int) left);
            } catch (RuntimeException e) {
                outcome = SendOutcome.RETRY_LATER;
            }
            if (settle(batch, id, outcome) != 0) {
                break;
            }
        }
        synchronized (this) {
            if (journalBytes < 0) {
                lostAtShutdown += queue.size();
            }
        }
    }

    /** One queued event with its sequence number, arrival time and journal line. */
    private static final class Entry {
        final long seq;
        final long at;
        final InteractionTO event;
        final String json;
        final int size;

        Entry(long seq, long at, InteractionTO event, String json) {
            this.seq = seq;
            this.at = at;
            this.event = event;
            this.json = json;
            this.size = json.getBytes(StandardCharsets.UTF_8).length + 1;
        }
    }

    /**
     * One journal line, in one of three shapes: an event (seq, at, event), everything up to a
     * sequence number finished (done), or the id of the batch ending at a sequence number
     * (batch, last). Gson leaves the null fields out.
     */
    static final class Line {
        Long seq;
        Long at;
        InteractionTO event;
        Long done;
        String batch;
        Long last;
    }
}
