package eu.mc.sync.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.command.CommandSigning;
import eu.mc.sync.logic.services.command.CommandTransport;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.platform.PlatformAdapter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote console commands. Through the bot stand-in they end at the signature check; behind
 * it, a command service with a test key runs them on the enabled plugin's platform and reports to the
 * bot stand-in through the plugin's own transport.
 */
class RemoteCommandJobsTest {

    @TempDir
    static Path dir;
    static StandIns s;
    static Signed signed;

    @BeforeAll
    static void start() throws Exception {
        s = StandIns.start(dir, true);
        signed = new Signed(s);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    @Test
    void unsignedCommandsAreRefusedByStreamAndByPoll() throws Exception {
        // With the fetch refused, only the stream can deliver it.
        s.awaitBot("stream", t -> t.startsWith("connected"));
        s.bot.console("fail commands 503");
        JsonObject byStream = signed.result(queued(s.bot.console("cmd say hi")));
        assertResult("forbidden", "this one is not signed", byStream);
        s.bot.console("fail commands off");

        // With the stream refused from the start, the plugin polls.
        s.bot.console("fail stream 404");
        s.restartServer();
        signed = new Signed(s);
        JsonObject byPoll = signed.result(queued(s.bot.console("cmd -sig say hi")));
        assertResult("forbidden", "signature is invalid", byPoll);
        s.awaitBot("commands", t -> true);
        s.bot.console("fail stream off");
    }

    /**
     * The commands.* settings in config.yml reach the policy (whose rules CommandPolicyTest covers),
     * and allowed commands run with their output reported.
     */
    @Test
    void signedConsoleCommandsRunUnderEachPolicyMode() throws Exception {
        signed.config("whitelist", "", "", true);
        assertResult("ok", "Added Alex to the whitelist", signed.run("whitelist add Alex"));
        assertTrue(Files.readString(dir.resolve("whitelist.json")).contains("Alex"));
        assertResult("forbidden", "not allowed (commands.mode: whitelist)", signed.run("say hi"));

        signed.config("allow", "say, kick", "kick", true);
        assertResult("ok", "", signed.run("say hello"));
        assertTrue(s.server.await(l -> l.contains("[Server] hello"), 5000));
        assertResult("forbidden", "(commands.deny)", signed.run("kick Alex"));
        assertResult("forbidden", "not allowed (commands.mode: allow)", signed.run("list"));

        signed.config("all", "", "", true);
        assertResult("ok", "There are 0 of a max of", signed.run("list"));
        assertResult("failed", "Unknown command", signed.run("nosuchcommand"));
        assertResult("forbidden", "blocked by default", signed.run("op Alex"));
        assertResult("forbidden", "single line", signed.run("list\nop Alex"));
        signed.config("all", "", "", false);
        assertResult("ok", "Made Alex a server operator", signed.run("op Alex"));

        signed.config("off", "", "", true);
        assertResult("forbidden", "disabled (commands.mode: off)", signed.run("whitelist list"));
    }

    @Test
    void replayedAndExpiredCommandsAreRefused() throws Exception {
        signed.config("all", "", "", true);
        long now = System.currentTimeMillis();
        assertResult("ok", "There are", signed.submit(signed.key.sign(signed.id(), "list", now, now + 60_000, "once")));
        assertResult("forbidden", "delivered once already",
                signed.submit(signed.key.sign(signed.id(), "list", now, now + 60_000, "once")));
        assertResult("forbidden", "has expired",
                signed.submit(signed.key.sign(signed.id(), "list", now - 600_000, now - 300_000, "late")));
    }

    @Test
    void signedCommandsFetchedByThePollRun() throws Exception {
        signed.config("whitelist", "", "", true);
        ServerCommandTO command = signed.key.sign(signed.id(), "whitelist add Zoe");
        ServerCommandTO question = signed.key.sign(signed.id(), "mcsync:whitelist");
        // The bot stand-in cannot sign, so the fetch is answered here; results go to it as usual.
        signed.service(new CommandTransport() {
            @Override
            public List<ServerCommandTO> fetchPending() {
                return List.of(command, question);
            }

            @Override
            public boolean report(String commandId, CommandResultTO result) {
                return signed.transport.report(commandId, result);
            }
        }).drainPending();
        assertResult("ok", "Added Zoe to the whitelist", signed.result(command.getId()));
        assertResult("ok", "Zoe", signed.result(question.getId()));
    }

    private static String queued(String answer) {
        // "command cmd-3 queued unsigned: say hi"
        return answer.split(" ")[1];
    }

    static void assertResult(String status, String text, JsonObject result) {
        assertEquals(status, result.get("status").getAsString(), result.toString());
        assertTrue(result.get("output").getAsString().contains(text), result.toString());
    }

    /**
     * A command service built like the enabled plugin's (its platform, transport, live console and
     * configured policy, read from its fields) but with a check that trusts a key made here.
     */
    static final class Signed {
        final StandIns s;
        final CommandSigning key;
        final PlatformAdapter platform;
        final CommandTransport transport;
        final RemoteCommandService service;
        private final ConsoleWindow console;
        private final Supplier<CommandPolicy> policy;
        private static final AtomicInteger ids = new AtomicInteger();

        @SuppressWarnings("unchecked")
        Signed(StandIns s) throws Exception {
            this.s = s;
            this.key = new CommandSigning(s.token);
            Object running = field(field(field(s.server.plugin(), "common"), "api"), "commandService");
            this.platform = (PlatformAdapter) field(running, "platform");
            this.transport = (CommandTransport) field(running, "transport");
            this.console = (ConsoleWindow) field(running, "console");
            this.policy = (Supplier<CommandPolicy>) field(running, "policy");
            this.service = service(transport);
        }

        RemoteCommandService service(CommandTransport transport) {
            return key.service(platform, transport, console, policy);
        }

        /** Sets the commands.* settings in the plugin's configuration, as config.yml and a reload would. */
        void config(String mode, String allow, String deny, boolean denyDefaults) {
            s.server.plugin().getConfig().set("commands.mode", mode);
            s.server.plugin().getConfig().set("commands.allow", allow);
            s.server.plugin().getConfig().set("commands.deny", deny);
            s.server.plugin().getConfig().set("commands.denyDefaults", denyDefaults);
        }

        String id() {
            return "signed-" + ids.incrementAndGet();
        }

        JsonObject run(String command) throws Exception {
            return submit(key.sign(id(), command));
        }

        JsonObject submit(ServerCommandTO command) {
            service.submit(command);
            return result(command.getId());
        }

        /** The result the bot stand-in received for the command. */
        JsonObject result(String id) {
            return s.awaitBot("result", t -> t.startsWith(id + ":")).body().getAsJsonObject();
        }

        private static Object field(Object owner, String name) throws ReflectiveOperationException {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
    }
}
