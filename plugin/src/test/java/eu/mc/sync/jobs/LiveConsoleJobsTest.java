package eu.mc.sync.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.logging.Logger;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.command.CommandSigning;
import eu.mc.sync.logic.services.command.CommandTransport;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.platform.PlatformAdapter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The live console: the watch opens only through a signed mcsync:console question. The bot
 * stand-in cannot sign, so its watch is refused; behind the check, a command service with a key
 * made here (built from the enabled plugin's parts) opens the plugin's own live console, and the
 * lines logged meanwhile reach the bot.
 */
class LiveConsoleJobsTest {

    @Test
    void consoleLinesStreamOnlyWhileASignedWatchIsOpen(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, true)) {
            Object api = field(field(s.server.plugin(), "common"), "api");
            LiveConsoleService console = (LiveConsoleService) field(api, "liveConsole");

            s.bot.console("watch 30");
            JsonObject refusal = s.awaitBot("result", t -> true).body().getAsJsonObject();
            assertEquals("forbidden", refusal.get("status").getAsString(), refusal.toString());
            assertTrue(refusal.get("output").getAsString().contains("not signed"), refusal.toString());
            assertEquals(0, console.watchedForSeconds());

            Object running = field(api, "commandService");
            CommandSigning key = new CommandSigning(s.token);
            @SuppressWarnings("unchecked")
            RemoteCommandService signed = key.service((PlatformAdapter) field(running, "platform"),
                    (CommandTransport) field(running, "transport"), console,
                    (Supplier<CommandPolicy>) field(running, "policy"));
            try {
                signed.submit(key.sign("watch-1", "mcsync:console 30"));
                s.awaitBot("result", t -> t.startsWith("watch-1") && t.contains("live=on"));
                assertTrue(console.watchedForSeconds() > 0);
                Logger.getLogger("Minecraft").info("Hello from the server console");
                s.awaitBot("console", t -> t.contains("[INFO] Hello from the server console"));
            } finally {
                signed.shutdown();
            }
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
