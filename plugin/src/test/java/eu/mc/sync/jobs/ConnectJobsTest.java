package eu.mc.sync.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import eu.mc.sync.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that set up the way to the bot, run as users run them: /mcsync connect, status and
 * reload, /mcsync link and the link gate, /discord and /mcsync discord with their tab completion.
 */
class ConnectJobsTest {

    @Test
    void connectSavesTheTokenAndReloadAppliesANewOne(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, false)) {
            Path config = dir.resolve("plugins/MC-Sync/config.yml");
            assertTrue(String.join("\n", s.server.run("mcsync status")).contains("config.yml"), "token hint");

            s.bot.console("code GOOD-42");
            s.server.run("mcsync connect WRONG-1");
            assertTrue(s.server.await(l -> l.contains("This code is unknown"), 10_000), "wrong code answered");
            s.server.run("mcsync connect GOOD-42");
            assertTrue(s.server.await(l -> l.contains("Connected to") && l.contains("Stand-in server"), 10_000));
            assertTrue(s.server.await(l -> l.contains("no restart needed"), 1_000));
            s.awaitBot("stream", t -> t.startsWith("connected"));
            String issued = s.awaitBot("connect", t -> t.contains("redeemed")).body().getAsJsonObject()
                    .get("token").getAsString();
            assertTrue(read(config).contains(issued), "token saved into config.yml");

            // The new token is used at once: a join reaches the bot without a restart.
            s.server.run("join Steve");
            s.awaitBot("interaction", t -> t.contains("Steve"));

            // A new token written into config.yml (the rest of the file lost) applies on reload: the
            // stream reconnects and events go out with it. The missing settings are merged back.
            String fresh = s.bot.issueToken();
            s.bot.console("revoke " + issued);
            Files.write(config, ("api:\n  token: '" + fresh + "'\n").getBytes(StandardCharsets.UTF_8));
            s.bot.clearReceived();
            List<String> reloaded = s.server.run("mcsync reload");
            assertTrue(String.join("\n", reloaded).contains("The new API token is in use."), reloaded.toString());
            assertTrue(read(config).contains(fresh) && read(config).contains("maxAgeMinutes"), read(config));
            s.awaitBot("stream", t -> t.startsWith("connected"));
            s.server.run("quit Steve");
            s.awaitBot("interaction", t -> t.contains("Steve"));
            String status = String.join("\n", s.server.run("mcsync status"));
            assertTrue(status.contains("API: ok"), status);
        }
    }

    /** update.mode notify names a newer build in /mcsync status; off asks the bot nothing. */
    @Test
    void updateCheckNamesANewerBuildAndOffAsksNothing(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, true)) {
            s.bot.console("build 9.1.0 https://downloads.example/mc-sync/9.1.0");
            s.awaitBot("update", t -> t.contains("loader=spigot&minecraft=1.21.4&version=1.0.0"));
            assertTrue(s.server.await(l -> l.contains("MC-Sync 9.1.0 is available"), 10_000), "named in the log");
            String status = String.join("\n", s.server.run("mcsync status"));
            assertTrue(status.contains("Version 9.1.0 is available: https://downloads.example/mc-sync/9.1.0"), status);

            Path config = dir.resolve("plugins/MC-Sync/config.yml");
            Files.write(config, read(config).replace("mode: notify", "mode: off").getBytes(StandardCharsets.UTF_8));
            s.bot.clearReceived();
            s.restartServer();
            Thread.sleep(7_000);
            assertFalse(s.bot.received().stream().anyMatch(r -> r.kind().equals("update")), s.bot.received()::toString);
            assertFalse(String.join("\n", s.server.run("mcsync status")).contains("is available"));
        }
    }

    @Test
    void linkGateLinkRequestAndInvite(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, true)) {
            s.bot.console("gate on");
            s.bot.console("link Alex yes");
            s.bot.console("invite https://discord.gg/standin Join us");

            s.server.run("join Steve");
            assertTrue(s.server.sent("Steve").stream().anyMatch(l -> l.startsWith("(disconnected)")), "unlinked refused");
            s.server.run("join Alex");
            s.server.run("perm Bob mcsync.link.bypass true");
            s.server.run("join Bob");
            assertFalse(s.server.sent("Alex").stream().anyMatch(l -> l.startsWith("(disconnected)")), "linked let in");
            assertFalse(s.server.sent("Bob").stream().anyMatch(l -> l.startsWith("(disconnected)")), "bypass let in");

            s.server.run("cmd Alex mcsync link 123456");
            s.awaitBot("interaction", t -> t.startsWith("link_request Alex") && t.contains("123456"));

            s.server.run("cmd Alex discord");
            s.server.run("cmd Bob mcsync discord");
            assertTrue(s.server.await(l -> l.startsWith("[to Alex]") && l.contains("discord.gg/standin"), 10_000));
            assertTrue(s.server.await(l -> l.startsWith("[to Bob]") && l.contains("discord.gg/standin"), 10_000));

            assertEquals("[tab Alex] reload, reply", last(s.server.run("tab Alex mcsync re")));
            assertEquals("[tab CONSOLE] connect", last(s.server.run("tab console mcsync c")));
            assertEquals("[tab Alex] ", last(s.server.run("tab Alex discord ")));
        }
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
