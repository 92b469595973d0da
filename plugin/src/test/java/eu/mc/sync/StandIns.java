package eu.mc.sync;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Predicate;

import standin.bot.BotStandIn;
import standin.server.ServerMain;
import standin.server.TestServer;

/**
 * The two stand-ins a job runs through: the bot API on 443 (reached through the hosts file and
 * truststore the test runner's argLine names) and a server with MC-Sync enabled from the class path.
 */
public final class StandIns implements AutoCloseable {

    /** The bot API; a new one after {@link #startBotAgain()}. */
    public BotStandIn bot;
    private final File folder;
    /** The token written into config.yml before the start, or null. */
    public final String token;
    public TestServer server;

    private StandIns(BotStandIn bot, File folder, String token) {
        this.bot = bot;
        this.folder = folder;
        this.token = token;
    }

    /**
     * Starts the bot API, then a server in the folder; with a token, config.yml holds one the bot
     * issued, as after /mcsync connect.
     */
    public static StandIns start(Path folder, boolean withToken) throws Exception {
        return start(folder, withToken, ServerMain.DEFAULT_VERSION);
    }

    /** As {@link #start(Path, boolean)}, on a server claiming the given Minecraft version. */
    public static StandIns start(Path folder, boolean withToken, String minecraftVersion) throws Exception {
        BotStandIn bot = BotStandIn.start(BotStandIn.DEFAULT_PORT,
                Paths.get(System.getProperty("javax.net.ssl.trustStore")).getParent());
        StandIns both = new StandIns(bot, folder.toFile(), withToken ? bot.issueToken() : null);
        try {
            if (withToken) {
                Path config = folder.resolve("plugins/MC-Sync/config.yml");
                Files.createDirectories(config.getParent());
                Files.write(config, ("api:\n  token: '" + both.token + "'\n").getBytes(StandardCharsets.UTF_8));
            }
            both.server = TestServer.start(both.folder, minecraftVersion);
            return both;
        } catch (Exception | Error e) {
            both.close();
            throw e;
        }
    }

    /** Stops and starts the server again in the same folder; the bot keeps running. */
    public void restartServer() throws Exception {
        server.close();
        server = TestServer.start(folder);
    }

    /**
     * After {@code bot.stop()}: starts the bot API again on the same folder, so the tokens it
     * issued stay valid; what the old one received is not carried over.
     */
    public void startBotAgain() throws IOException {
        bot = BotStandIn.start(BotStandIn.DEFAULT_PORT, Paths.get(System.getProperty("javax.net.ssl.trustStore")).getParent());
    }

    /** Waits for the bot to receive something of the kind whose text matches. */
    public BotStandIn.Received awaitBot(String kind, Predicate<String> text) {
        return bot.await(r -> r.kind().equals(kind) && text.test(r.text()), Duration.ofSeconds(20));
    }

    @Override
    public void close() throws IOException {
        try {
            if (server != null) {
                server.close();
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            bot.stop();
        }
    }
}
