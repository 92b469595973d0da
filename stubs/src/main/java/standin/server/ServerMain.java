// Stand-in for a server's launcher: starts the stand-in server in a folder with one plugin jar, reads console lines.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * {@code java -cp 'stubs/target/mc-sync-stubs-1.0.0.jar:stubs/target/lib/*' standin.server.ServerMain
 * <serverFolder> <pluginJar> [minecraftVersion]}: prepares the folder, loads and enables the plugin,
 * then runs each line typed on standard input on the main thread until {@code stop}.
 */
public final class ServerMain {

    /** The Minecraft version the server claims when none is given. */
    public static final String DEFAULT_VERSION = "1.21.4";

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ServerMain <serverFolder> <pluginJar> [minecraftVersion]");
            System.exit(2);
        }
        Logging.install();
        StandinServer server = new StandinServer(new File(args[0]), args.length > 2 ? args[2] : DEFAULT_VERSION);
        server.loadPlugin(new File(args[1]));
        server.start().get();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    server.runLine(line);
                }
            } catch (java.io.IOException e) {
                server.getLogger().warning("Console input ended: " + e);
            }
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        while (!server.awaitStop(1, TimeUnit.SECONDS)) {
            // The main thread ticks until a stop command ends it.
        }
        System.exit(0);
    }
}
