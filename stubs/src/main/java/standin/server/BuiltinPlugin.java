// Stand-in for the Vault and LiteBans plugins as installed on a server: present and enabled, nothing more.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plugin the stand-in server ships: "Vault", which registers the permission service, or
 * "LiteBans", whose events the litebans verb fires. Their classes come from the server's class
 * loader, like the API classes the real plugins carry.
 */
final class BuiltinPlugin extends JavaPlugin {

    private final Runnable onEnable;

    private BuiltinPlugin(Runnable onEnable) {
        this.onEnable = onEnable;
    }

    static BuiltinPlugin vault(StandinServer server, VaultPermissions permissions) {
        BuiltinPlugin[] vault = new BuiltinPlugin[1];
        vault[0] = create(server, "Vault", "1.7.3", () -> server.getServicesManager()
                .register(Permission.class, permissions, vault[0], ServicePriority.Normal));
        return vault[0];
    }

    static BuiltinPlugin liteBans(StandinServer server) {
        return create(server, "LiteBans", "2.16.0", () -> { });
    }

    private static BuiltinPlugin create(StandinServer server, String name, String version, Runnable onEnable) {
        BuiltinPlugin plugin = new BuiltinPlugin(onEnable);
        String yaml = "name: " + name + "\nversion: " + version + "\nmain: " + BuiltinPlugin.class.getName() + "\n";
        try {
            plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8))),
                    new File(new File(server.folder(), "plugins"), name), null, BuiltinPlugin.class.getClassLoader());
        } catch (InvalidDescriptionException e) {
            throw new IllegalStateException(e);
        }
        return plugin;
    }

    @Override
    public void onEnable() {
        onEnable.run();
    }
}
