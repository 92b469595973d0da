package eu.mc.sync.logic.services.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.player.McSyncStatus;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.SendOutcome;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The offline queue: the journal across a restart, the age bound, and what each SendOutcome does
 * to a batch (the count bound runs in QueueJobsTest). The API is a DiscordApi whose batch sends
 * answer from a script.
 */
class InteractionServiceTest {

    @TempDir
    File dir;

    static final PlatformAdapter PLATFORM = new PlatformAdapter() {
        @Override public String getApiToken() { return "test-token"; }
        @Override public void logInfo(String message) { }
        @Override public void logSevere(String message) { }
        @Override public boolean getDevMode() { return false; }
        @Override public void broadcast(String line) { }
        @Override public boolean broadcastComponent(String encoded, Set<String> skip) { return false; }
    };

    /** One batch send as the API saw it. */
    static final class Call {
        final List<String> users = new ArrayList<>();
        final String batchId;

        Call(List<InteractionTO> batch, String batchId) {
            for (InteractionTO i : batch) users.add(i.getUsername());
            this.batchId = batchId;
        }
    }

    /** Answers each send with the next scripted outcome, the last one from then on. */
    static final class ScriptedApi extends DiscordApi {
        final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();
        final List<SendOutcome> script;

        ScriptedApi(SendOutcome... script) {
            super(PLATFORM);
            this.script = new ArrayList<>(Arrays.asList(script));
        }

        @Override
        public SendOutcome sendInteractionBatch(List<InteractionTO> batch, String batchId) {
            calls.add(new Call(batch, batchId));
            return script.size() > 1 ? script.remove(0) : script.get(0);
        }

        @Override
        public SendOutcome sendInteractionBatch(List<InteractionTO> batch, String batchId, int timeoutMillis) {
            return sendInteractionBatch(batch, batchId);
        }

        Call next() throws InterruptedException {
            Call call = calls.poll(10, TimeUnit.SECONDS);
            assertTrue(call != null, "no batch was sent");
            return call;
        }
    }

    static long counter(McSyncStatus.Delivery d, String name) throws Exception {
        Field field = McSyncStatus.Delivery.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(d)).longValue();
    }

    static void sendAll(InteractionService service, String... users) {
        for (String user : users) service.send("message", user, "hi", Collections.emptyMap());
    }

    @Test
    void journalKeepsTheBatchAcrossARestartAndExpiredEventsAreDropped() throws Exception {
        ScriptedApi offline = new ScriptedApi(SendOutcome.RETRY_LATER);
        InteractionService first = new InteractionService(PLATFORM, offline, QueueSettings.defaults(), dir);
        first.start();
        sendAll(first, "a", "b", "c");
        Call sent = offline.next();
        assertEquals(Arrays.asList("a", "b", "c"), sent.users);
        for (int i = 0; i < 100 && counter(first.delivery(0, 0), "unreachableSince") == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(counter(first.delivery(0, 0), "unreachableSince") > 0);
        first.shutdown(Deadline.in(1_000));
        assertTrue(new File(dir, InteractionService.JOURNAL).length() > 0);

        // Read back after a restart: the same events under the same batch id, then delivered.
        ScriptedApi online = new ScriptedApi(SendOutcome.DELIVERED);
        InteractionService second = new InteractionService(PLATFORM, online, QueueSettings.defaults(), dir);
        second.start();
        Call resent = online.next();
        assertEquals(sent.users, resent.users);
        assertEquals(sent.batchId, resent.batchId);
        second.shutdown(Deadline.in(1_000));
        assertEquals(0, counter(second.delivery(0, 0), "queued"));
        assertFalse(new File(dir, InteractionService.JOURNAL).exists(), "an empty queue leaves no journal");

        // Left waiting beyond queue.maxAgeMinutes, events are dropped as too old when read back.
        InteractionService third = new InteractionService(PLATFORM, new ScriptedApi(SendOutcome.RETRY_LATER),
                QueueSettings.defaults(), dir);
        third.start();
        sendAll(third, "d", "e");
        third.shutdown(Deadline.in(1_000));
        long later = System.currentTimeMillis() + 6 * 60_000L;
        InteractionService fourth = new InteractionService(PLATFORM, new ScriptedApi(SendOutcome.DELIVERED),
                QueueSettings.defaults(), dir, () -> later);
        fourth.start();
        McSyncStatus.Delivery delivery = fourth.delivery(0, 0);
        assertEquals(2, counter(delivery, "tooOld"));
        assertEquals(0, counter(delivery, "queued"));
        fourth.shutdown(Deadline.in(1_000));
    }

    @Test
    void retryResendsTheSameBatchAndDiscardCountsAsRefused() throws Exception {
        ScriptedApi api = new ScriptedApi(SendOutcome.RETRY_LATER, SendOutcome.DELIVERED, SendOutcome.DISCARD);
        InteractionService service = new InteractionService(PLATFORM, api, QueueSettings.defaults(), null);
        service.start();
        sendAll(service, "a", "b");
        Call first = api.next();
        Call second = api.next();
        assertEquals(first.batchId, second.batchId);
        assertEquals(first.users, second.users);

        sendAll(service, "c");
        Call third = api.next();
        assertFalse(third.batchId.equals(first.batchId), "a delivered batch's id is not reused");
        service.shutdown(Deadline.in(500));
        McSyncStatus.Delivery delivery = service.delivery(0, 0);
        assertEquals(1, counter(delivery, "refused"));
        assertEquals(0, counter(delivery, "queued"));
        assertEquals(0, counter(delivery, "unreachableSince"));
        assertEquals(-1, counter(delivery, "journalBytes"), "no directory: memory only");
    }
}
