// Stand-in for the Bukkit API class org.bukkit.plugin.SimplePluginManager: plugins, permissions and event dispatch.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the server's plugins by name and their handlers. An event goes to every handler registered
 * for its class or a superclass, LOWEST first and MONITOR last, in registration order within a
 * priority; a handler with ignoreCancelled skips a cancelled event, and a handler's exception is
 * logged without stopping the others.
 */
public final class SimplePluginManager implements PluginManager {

    private final Server server;
    private final SimpleCommandMap commandMap;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public SimplePluginManager(Server instance, SimpleCommandMap commandMap) {
        this.server = instance;
        this.commandMap = commandMap;
    }

    /** Adds a loaded plugin and the permissions its plugin.yml declares. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getDescription().getName().toLowerCase(Locale.ROOT), plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            addPermission(permission);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    /** Registers the plugin's commands, then enables it; a failure is logged and leaves it disabled. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        List<Command> commands = PluginCommandYamlParser.parse(plugin);
        for (Command command : commands) {
            commandMap.register(plugin.getDescription().getName(), command);
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        // The stub calls JavaPlugin.setEnabled directly instead of going through the plugin's
        // loader, so a plugin that is not a JavaPlugin fails with a ClassCastException, which the
        // catch below logs.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
    }

    /** Disables the plugin, then drops its tasks, services, handlers and channels. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred (in the plugin loader) while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    /**
     * Hands the event to its handlers. A synchronous event may only be fired on the server thread.
     */
    @Override
    public void callEvent(Event event) {
        // Bukkit also refuses an asynchronous event fired on the server thread; this stub lets it
        // through.
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // Matching by isInstance gives a handler registered for a superclass such as
            // PlayerEvent every subclass's events, while Bukkit keeps one handler list per event
            // class and will not register a handler for a class without one.
            if (handler.type.isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.priority));
        for (Handler handler : matching) {
            if (!handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.executor.execute(handler.listener, event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?> type = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : null;
            if (type == null || !Event.class.isAssignableFrom(type)) {
                server.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method
                        + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            Class<? extends Event> eventClass = type.asSubclass(Event.class);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            registerEvent(eventClass, listener, annotation.priority(), executor, plugin, annotation.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        handlers.add(new Handler(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission perm) {
        // Bukkit throws IllegalArgumentException for a name already defined; this stub drops the
        // duplicate and keeps the first permission.
        permissions.putIfAbsent(perm.getName().toLowerCase(Locale.ROOT), perm);
    }

    /** One registered handler. */
    private static final class Handler {
        final Class<? extends Event> type;
        final Listener listener;
        final EventPriority priority;
        final EventExecutor executor;
        final Plugin plugin;
        final boolean ignoreCancelled;

        Handler(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor,
                Plugin plugin, boolean ignoreCancelled) {
            this.type = type;
            this.listener = listener;
            this.priority = priority;
            this.executor = executor;
            this.plugin = plugin;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}
