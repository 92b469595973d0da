// Stand-in for the server's offline player (CraftOfflinePlayer): a player known by id, online or not.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player the server knows from its files (usercache, whitelist, ops, bans); the name is null when none names it. */
final class KnownPlayer implements OfflinePlayer {

    private final StandinServer server;
    private final String name;
    private final UUID id;

    KnownPlayer(StandinServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean isOp() {
        return server.files().isOp(id);
    }
}
