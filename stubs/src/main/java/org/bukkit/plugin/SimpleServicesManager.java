// Stand-in for the Bukkit API class org.bukkit.plugin.SimpleServicesManager.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Service providers by service class, the highest priority first. */
public class SimpleServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        // Bukkit also fires a ServiceRegisterEvent here and a ServiceUnregisterEvent on removal;
        // this stub fires neither.
        list.add(new RegisteredServiceProvider<>(provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> list : providers.values()) {
            list.removeIf(registration -> registration.getPlugin() == plugin);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }
}
