// Stand-in for the server console as a command sender (CraftConsoleCommandSender): what it is sent goes to the log.
package standin.server;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** The console: an operator with every permission, whose messages are logged without colour codes. */
final class ConsoleSender implements ConsoleCommandSender {

    private final StandinServer server;

    ConsoleSender(StandinServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.getLogger().info(ChatColor.stripColor(message));
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
