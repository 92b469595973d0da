// Stand-in for a server run inside a test's JVM: MC-Sync loaded from the test's class path.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A stand-in server in a folder, in this JVM, with the plugin whose plugin.yml is on the class
 * path (its main class loaded by the current class loader):
 *
 * <pre>
 * try (TestServer server = TestServer.start(folder)) {
 *     server.run("join Steve");
 *     List&lt;String&gt; seen = server.run("cmd Steve mcsync toggle");
 *     server.sent("Steve");            // all lines Steve was sent
 *     server.await(l -&gt; l.contains("..."), 5000);
 * }
 * </pre>
 *
 * Only one server runs at a time in a JVM (Bukkit's server is static).
 */
public final class TestServer implements AutoCloseable {

    private final StandinServer server;
    private final JavaPlugin plugin;

    private TestServer(StandinServer server, JavaPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    /** Starts a server claiming Minecraft {@value ServerMain#DEFAULT_VERSION} in the folder. */
    public static TestServer start(File folder) throws Exception {
        return start(folder, ServerMain.DEFAULT_VERSION);
    }

    /** Starts a server claiming the given Minecraft version, loads and enables the plugin. */
    public static TestServer start(File folder, String minecraftVersion) throws Exception {
        Logging.install();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TestServer.class.getClassLoader();
        }
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IOException("No plugin.yml on the class path");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        StandinServer server = new StandinServer(folder, minecraftVersion);
        server.keepTranscript();
        JavaPlugin plugin = server.loadPlugin(description, loader, null);
        server.start().get(60, TimeUnit.SECONDS);
        return new TestServer(server, plugin);
    }

    /**
     * Runs a console line on the main thread (a verb such as "join Steve", or a server command)
     * and waits until it and what it set off are done.
     *
     * @return the lines printed or logged meanwhile
     */
    public List<String> run(String line) throws Exception {
        int mark = server.transcript().size();
        server.runLine(line).get(60, TimeUnit.SECONDS);
        List<String> all = server.transcript();
        return new ArrayList<>(all.subList(Math.min(mark, all.size()), all.size()));
    }

    /** @return every line the player was sent so far, oldest first */
    public List<String> sent(String player) {
        List<String> lines = new ArrayList<>();
        String prefix = "[to " + player + "] ";
        for (String line : server.transcript()) {
            if (line.startsWith(prefix)) {
                lines.add(line.substring(prefix.length()));
            }
        }
        return lines;
    }

    /**
     * @return every line so far: players' lines as "[to Name] text", log lines as "[LEVEL]: text"
     */
    public List<String> transcript() {
        return server.transcript();
    }

    /** Waits until some line matches. */
    public boolean await(Predicate<String> line, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (String seen : server.transcript()) {
                if (line.test(seen)) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Stops the server (the plugins are disabled on the main thread) and waits for it. */
    public void stop() throws InterruptedException {
        server.stop();
        server.awaitStop(60, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }
}
