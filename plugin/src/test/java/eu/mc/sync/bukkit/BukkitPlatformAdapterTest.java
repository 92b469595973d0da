package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.command.BanListWatch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.TestServer;

/**
 * The adapter as BukkitEntrypoint builds it, on one stand-in server with MC-Sync enabled, called
 * from the test thread as the core's workers call it.
 */
class BukkitPlatformAdapterTest {

    @TempDir
    static Path folder;

    private static TestServer server;
    private static BukkitPlatformAdapter adapter;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(folder.toFile());
        adapter = new BukkitPlatformAdapter(server.plugin());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void settingsAreReadFromConfigYml() throws Exception {
        Path config = folder.resolve("plugins/MC-Sync/config.yml");
        byte[] shipped = Files.readAllBytes(config);
        try {
            // Bare off and no read as YAML booleans; both must still mean off.
            Files.write(config, ("commands:\n  mode: off\n  allow: say, kick\nupdate:\n  mode: sometimes\n"
                    + "console:\n  live: no\nqueue:\n  maxAgeMinutes: 3\n").getBytes(StandardCharsets.UTF_8));
            server.plugin().reloadConfig();

            assertEquals("off", adapter.getCommandMode());
            assertEquals("say, kick", adapter.getAllowedCommands());
            assertFalse(adapter.isLiveConsoleEnabled());
            assertTrue(adapter.isPlayerDataEnabled());
            assertEquals(3, adapter.getQueueSettings().maxAgeMinutes());

            // An unknown mode is warned about once, and once more after a reload forgets it.
            assertEquals("sometimes", adapter.getUpdateMode());
            adapter.getUpdateMode();
            assertEquals(1, warnings("update.mode 'sometimes'"));
            BukkitPlatformAdapter.forgetConfigWarnings();
            adapter.getUpdateMode();
            assertEquals(2, warnings("update.mode 'sometimes'"));
        } finally {
            Files.write(config, shipped);
            server.plugin().reloadConfig();
        }
    }

    @Test
    void liteBansBansAndPardonsAreRelayedUntilDetached() throws Exception {
        server.run("join Dinnerbone");
        List<String> seen = new CopyOnWriteArrayList<>();
        BanPlugins plugins = BanPlugins.attach(server.plugin(), new BanListWatch.Sink() {
            @Override
            public void banned(BanEntry ban) {
                seen.add("ban " + ban.getName() + ": " + ban.getReason() + " by " + ban.getSource()
                        + " until " + ban.getExpires());
            }

            @Override
            public void pardoned(BanEntry ban) {
                seen.add("pardon " + ban.getName());
            }
        });
        assertEquals(Collections.singletonList("litebans"), plugins.sources());
        server.run("litebans ban Dinnerbone spamming");
        server.run("litebans unban Dinnerbone");
        plugins.detach();
        server.run("litebans ban Dinnerbone again");

        assertEquals(Arrays.asList("ban Dinnerbone: spamming by Console until null", "pardon Dinnerbone"), seen);
    }

    private static long warnings(String text) {
        return server.transcript().stream().filter(line -> line.contains(text)).count();
    }
}
