/*
 * Decides whether a player, online or not, holds mcsync.link.bypass. test asks LuckPerms when its
 * API class can be found, and falls back to Vault's permission service when LuckPerms is absent or
 * its query throws. Any Vault failure yields false. LuckPerms types appear only inside the nested
 * class, and Vault is reached only through reflection, so neither plugin has to be installed.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Whether someone is allowed in regardless of the project link.
 *
 * <p>The permission {@code mcsync.link.bypass} is asked of LuckPerms if it is present, otherwise
 * of Vault's permission service; this also works for players who are offline.</p>
 */
final class OfflineBypass implements Predicate<UUID> {

    /** How long to wait for LuckPerms to load a user that is not in its cache. */
    private static final long LOAD_TIMEOUT_SECONDS = 2;

    /**
     * Kept as a string so the Vault class is resolved at runtime through Vault's own class loader.
     */
    private static final String VAULT_PERMISSION = "net.milkbowl.vault.permission.Permission";


    private final Server server;


    OfflineBypass(Server server) {
        this.server = server;
    }


    @Override
    public boolean test(UUID uuid) {
        if (luckPermsPresent()) {
            try {
                // A false answer from LuckPerms is final; only an exception or a linkage error
                // falls back to Vault.
                return LuckPerms.has(uuid);
            } catch (Exception | LinkageError e) {
                // fall back to Vault.
            }
        }

        return vault(uuid);
    }


    private static boolean luckPermsPresent() {
        try {
            // The class is looked up without being initialized, and a linkage error also counts as
            // absent.
            Class.forName("net.luckperms.api.LuckPerms", false, OfflineBypass.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }


    /**
     * Asks Vault's permission service; {@code false} if Vault or its service is missing, or the
     * query fails.
     */
    private boolean vault(UUID uuid) {
        if (this.server == null) {
            return false;
        }

        try {
            Plugin vault = this.server.getPluginManager().getPlugin("Vault");
            if (vault == null) {
                return false;
            }

            Class<?> type = Class.forName(VAULT_PERMISSION,
                    true, vault.getClass().getClassLoader());

            @SuppressWarnings({"unchecked", "rawtypes"})
            RegisteredServiceProvider registration = this.server.getServicesManager().getRegistration(type);

            Object permission = registration == null ? null : registration.getProvider();
            return permission != null && vaultHas(permission, this.server.getOfflinePlayer(uuid));
        } catch (Exception | LinkageError e) {
            return false;
        }
    }


    static boolean vaultHas(Object permission, OfflinePlayer player) {
        if (permission == null || player == null) {
            return false;
        }

        try {
            Method has = BukkitReflection.publicMethod(permission.getClass(),
                    "playerHas", String.class, OfflinePlayer.class, String.class);
            // Calls playerHas(String, OfflinePlayer, String) with null as the first argument;
            // Boolean.TRUE.equals turns a null or non-Boolean result into false.
            return Boolean.TRUE.equals(has.invoke(permission, null, player, "mcsync.link.bypass"));
        } catch (Exception | LinkageError e) {
            return false;
        }
    }


    /** LuckPerms itself; only reached if it is present. */
    private static final class LuckPerms {

        static boolean has(UUID uuid) throws Exception {
            net.luckperms.api.LuckPerms luckPerms = LuckPermsProvider.get();
            UserManager users = luckPerms.getUserManager();

            User user = users.getUser(uuid);
            if (user == null) {
                // A user missing from the cache is loaded and waited for up to
                // LOAD_TIMEOUT_SECONDS; a timeout throws out of has, so test falls back to Vault.
                user = users.loadUser(uuid).get(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }

            // checks the cached permission data of the user.
            return user.getCachedData().getPermissionData().checkPermission("mcsync.link.bypass").asBoolean();
        }

    }

}
