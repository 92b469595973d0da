// Stand-in for the Bukkit API interface org.bukkit.plugin.ServicesManager.
package org.bukkit.plugin;

/** Services that plugins provide to each other, by service class. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    /** @return the registration with the highest priority, or null */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
