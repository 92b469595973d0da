package eu.mc.sync.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import eu.mc.sync.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Game events reach the bot; while it cannot be reached they wait on disk under
 * plugins/MC-Sync/queue, within the queue.* bounds, and arrive after the server and the bot restart.
 */
class QueueJobsTest {

    @Test
    void eventsWaitOnDiskWhileTheBotIsDownAndArriveAfterRestarts(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, true)) {
            s.server.run("join Steve");
            s.server.run("chat Steve hello");
            s.server.run("die Steve");
            s.awaitBot("interaction", t -> t.startsWith("join Steve"));
            s.awaitBot("interaction", t -> t.startsWith("message Steve: hello"));
            s.awaitBot("interaction", t -> t.startsWith("death Steve: Steve died"));

            s.bot.stop();
            for (int i = 1; i <= 4; i++) {
                s.server.run("chat Steve waiting " + i);
            }
            assertTrue(Files.readString(dir.resolve("plugins/MC-Sync/queue/interactions.jsonl")).contains("waiting 4"));
            // queue.* are read at start: from now on three events at most wait, the oldest go first.
            Path config = dir.resolve("plugins/MC-Sync/config.yml");
            Files.writeString(config, Files.readString(config).replace("maxEvents: 10000", "maxEvents: 3"));
            s.restartServer();
            s.startBotAgain();

            for (int i = 2; i <= 4; i++) {
                String text = "message Steve: waiting " + i;
                s.awaitBot("interaction", t -> t.startsWith(text));
            }
            // What was delivered before the restart is not sent again.
            assertTrue(s.bot.received().stream().noneMatch(r -> r.text().contains("waiting 1") || r.text().contains("hello")),
                    s.bot.received().toString());
        }
    }
}
