// Stand-in for the Bukkit API class org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

/** One registered provider of a service. */
public class RegisteredServiceProvider<T> {

    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
