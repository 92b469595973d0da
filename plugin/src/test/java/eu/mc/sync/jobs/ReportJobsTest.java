package eu.mc.sync.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.bot.BotStandIn;

/**
 * Bans, pardons and ranks, console warnings, MC-Sync's own
 * errors, the performance and capability reports and the command catalogue reach the bot.
 */
class ReportJobsTest {

    private static final Logger SERVER_LOG = Logger.getLogger("Minecraft");

    @Test
    void bansPardonsRanksAndTheCatalogueReachTheBot(@TempDir Path dir) throws Exception {
        String bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)).toString();
        Files.writeString(dir.resolve("banned-players.json"), "[{\"uuid\":\"" + bob + "\",\"name\":\"Bob\","
                + "\"created\":\"2026-01-01 00:00:00 +0000\",\"source\":\"Server\",\"expires\":\"forever\",\"reason\":\"old\"}]");
        try (StandIns s = StandIns.start(dir, true)) {
            s.server.run("join Steve");
            s.server.run("litebans ban Steve griefing");
            s.awaitBot("interaction", t -> t.startsWith("ban Steve: griefing"));
            s.server.run("litebans unban Steve");
            s.awaitBot("interaction", t -> t.startsWith("pardon Steve"));

            // banned-players.json is read every 30 seconds; the command catalogue goes 30 seconds after the start.
            s.server.run("ban Alex spamming");
            s.server.run("pardon Bob");
            await(s, "interaction", t -> t.startsWith("ban Alex: spamming") && t.contains("\"source\":\"Server\""));
            await(s, "interaction", t -> t.startsWith("pardon Bob: old"));
            JsonObject page = await(s, "catalogue", t -> true).body().getAsJsonObject();
            assertTrue(page.toString().contains("whitelist"), page.toString());

            // Vault's groups are read at each join; they are read only where LuckPerms is absent, so
            // the test class path must not hold the LuckPerms API (net.luckperms:api).
            s.server.run("groups Steve admin,VIP");
            s.server.run("join Steve");
            s.awaitBot("interaction", t -> t.startsWith("rank_changed Steve: admin, vip"));
        }
    }

    @Test
    void warningsErrorsAndReportsReachTheBot(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, true)) {
            SERVER_LOG.warning("Can't keep up! Is the server overloaded?");
            s.awaitBot("interaction", t -> t.startsWith("console Server: Can't keep up!") && t.contains("WARNING"));

            SERVER_LOG.log(Level.SEVERE, "Could not pass event to MC-Sync", failure());
            JsonObject report = s.awaitBot("interaction", t -> t.startsWith("error_report Server: "
                    + "java.lang.IllegalStateException in log")).body().getAsJsonObject();
            String meta = report.get("meta").toString();
            assertTrue(meta.contains(ReportJobsTest.class.getName() + ".failure"), meta);
            assertFalse(meta.contains("secret"), meta);
            s.awaitBot("interaction", t -> t.startsWith("console Server: Could not pass event to MC-Sync")
                    && t.contains("SEVERE"));

            // error.report: false, and /mcsync reload: a new failure is no longer reported.
            Path config = dir.resolve("plugins/MC-Sync/config.yml");
            Files.writeString(config, Files.readString(config).replaceFirst("(?s)(error:.*?report:) true", "$1 false"));
            s.server.run("mcsync reload");
            SERVER_LOG.log(Level.SEVERE, "Could not pass event to MC-Sync", failure());
            // A report would leave on its own thread: once none runs, the marker queues behind it.
            while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("mc-sync-error-report"))) {
                Thread.sleep(10);
            }
            SERVER_LOG.warning("Marker after the second failure");
            s.awaitBot("interaction", t -> t.startsWith("console Server: Marker"));
            assertEquals(1, s.bot.received().stream().filter(r -> r.text().startsWith("error_report")).count());

            // The reload asked for a capability report within seconds.
            s.awaitBot("interaction", t -> t.startsWith("capabilities Server") && t.contains("console_warnings"));
            // The performance report comes once a minute; its timer runs measure.
            Object performance = field(field(s.server.plugin(), "common"), "performance");
            Method measure = performance.getClass().getDeclaredMethod("measure");
            measure.setAccessible(true);
            assertTrue((Boolean) measure.invoke(performance));
            s.awaitBot("interaction", t -> t.startsWith("performance Server") && t.contains("tps"));
        }
    }

    /** A failure made in eu.mc.sync, so MC-Sync counts it as its own; its message must not go in the report. */
    private static IllegalStateException failure() {
        return new IllegalStateException("secret detail");
    }

    private static BotStandIn.Received await(StandIns s, String kind, Predicate<String> text) {
        return s.bot.await(r -> r.kind().equals(kind) && text.test(r.text()), Duration.ofSeconds(45));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
