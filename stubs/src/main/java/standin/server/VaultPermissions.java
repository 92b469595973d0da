// Stand-in for a permissions plugin behind Vault: the Permission service with groups set from the console.
package standin.server;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;

/**
 * Groups by player name ("default" until set with the groups verb); permissions as the server
 * answers them, for online and offline players alike.
 */
final class VaultPermissions extends Permission {

    private final StandinServer server;
    private final Map<String, List<String>> groups = new ConcurrentHashMap<>();

    VaultPermissions(StandinServer server) {
        this.server = server;
    }

    void setGroups(String player, List<String> names) {
        groups.put(player.toLowerCase(Locale.ROOT), names);
    }

    @Override
    public boolean hasGroupSupport() {
        return true;
    }

    @Override
    public String[] getPlayerGroups(String world, OfflinePlayer player) {
        return groups.getOrDefault(String.valueOf(player.getName()).toLowerCase(Locale.ROOT),
                Collections.singletonList("default")).toArray(new String[0]);
    }

    @Override
    public String getPrimaryGroup(String world, OfflinePlayer player) {
        String[] all = getPlayerGroups(world, player);
        return all.length == 0 ? null : all[0];
    }

    @Override
    public boolean playerHas(String world, OfflinePlayer player, String permission) {
        return server.permission(String.valueOf(player.getName()), player.isOp(), permission);
    }
}
