/*
 * Routes a task to the thread allowed to run it. On a region-threaded server, detected once by the
 * presence of a class, the task goes to the global, per-entity or per-chunk region scheduler.
 * Otherwise, or when that scheduler is missing or unreachable, it goes to the Bukkit scheduler
 * through run. Each scheduler method is found by reflection at class initialisation, chained off
 * the previous getter's return type, and kept as a possibly null static. Exceptions thrown by a
 * scheduler call are rethrown unwrapped through unchecked, while access failures fall back to the
 * main-thread path.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs work on the right server thread, on Bukkit and on Folia.
 *
 * <p>On a plain server tasks go to the Bukkit scheduler. On Folia they go to the
 * global region, the player's entity scheduler or a chunk's region scheduler, all
 * reached by reflection so the class also loads where those APIs are missing.</p>
 */
final class ServerThread {

	/** Whether this is Folia, detected by its region classes. */
	private static final boolean REGIONISED = detectRegions();

	private static final Method GLOBAL_SCHEDULER = lookup(Server.class, "getGlobalRegionScheduler");
	/**
	 * Each execute method is looked up on the declared return type of its getter. A missing getter
	 * therefore leaves both fields null, and every caller takes the fallback path.
	 */
	private static final Method GLOBAL_EXECUTE = GLOBAL_SCHEDULER == null ? null
			: lookup(GLOBAL_SCHEDULER.getReturnType(), "execute", Plugin.class, Runnable.class);

	private static final Method ENTITY_SCHEDULER = lookup(Entity.class, "getScheduler");
	private static final Method ENTITY_RUN = ENTITY_SCHEDULER == null ? null
			: lookup(ENTITY_SCHEDULER.getReturnType(), "run", Plugin.class, Consumer.class, Runnable.class);

	private static final Method REGION_SCHEDULER = lookup(Server.class, "getRegionScheduler");
	private static final Method REGION_EXECUTE = REGION_SCHEDULER == null ? null
			: lookup(REGION_SCHEDULER.getReturnType(), "execute", Plugin.class, World.class, int.class, int.class,
					Runnable.class);

	/**
	 * This is looked up independently of REGIONISED, so ownsRegionOf answers from this method
	 * whenever the server has it.
	 */
	private static final Method OWNED_BY_CURRENT_REGION = lookup(Server.class, "isOwnedByCurrentRegion", Entity.class);

	private ServerThread() {
	}

	/**
	 * @return whether this server is Folia.
	 */
	static boolean isFolia() {
		return REGIONISED;
	}

	/**
	 * Runs a task on the global region on Folia, or on the main thread elsewhere.
	 *
	 * @param plugin the owning plugin.
	 * @param task the work.
	 */
	static void run(Plugin plugin, Runnable task) {
		// On a regionised server whose global scheduler cannot be reached, the task still goes to
		// the Bukkit scheduler below instead of being dropped.
		if (REGIONISED && runOnGlobalRegion(plugin, task)) {
			return;
		}
		plugin.getServer().getScheduler().runTask(plugin, task);
	}

	/**
	 * Runs a task against one player's own entity, on that player's own region on Folia.
	 *
	 * @param plugin the owning plugin.
	 * @param player the player the task is about.
	 * @param task the work.
	 */
	static void runFor(Plugin plugin, Player player, Runnable task) {
		runFor(plugin, player, task, null);
	}

	/**
	 * Runs a task against one player's own entity, on that player's own region on Folia.
	 * When the entity is retired, the {@code retired} callback runs instead.
	 *
	 * @param plugin the owning plugin.
	 * @param player the player the task is about.
	 * @param task the work.
	 * @param retired the fallback when the entity is already gone, or {@code null}.
	 */
	static void runFor(Plugin plugin, Player player, Runnable task, Runnable retired) {
		if (REGIONISED && ENTITY_RUN != null) {
			// The player's own scheduler is read first. If that read fails, the task goes to the
			// global region instead, and retired is never consulted on that path.
			Object scheduler = schedulerOf(ENTITY_SCHEDULER, player);
			if (scheduler == null) {
				run(plugin, task);
				return;
			}
			try {
				// The scheduler hands a task object to the Consumer; that object is ignored and
				// only the Runnable runs. retired is also passed to the scheduler as its third
				// argument.
				Object scheduled = ENTITY_RUN.invoke(scheduler, plugin, new Consumer<Object>() {
					@Override
					public void accept(Object scheduledTask) {
						task.run();
					}
				}, retired);
				// A null result is read as a refusal because the entity was already retired, and
				// afterHandOver decides what follows.
				afterHandOver(scheduled, retired);
			} catch (InvocationTargetException e) {
				// This exception comes from the scheduler call itself, not from the task, which
				// runs later. It is rethrown as itself.
				throw unchecked(e.getCause());
			} catch (IllegalAccessException e) {
				run(plugin, task);
			}
			return;
		}
		run(plugin, task);
	}

	/**
	 * Handles the result of handing a task to an entity scheduler.
	 *
	 * @param scheduled the scheduled task, or null when the entity was already retired.
	 * @param retired the fallback for that case, or null.
	 *
	 * @throws IllegalStateException when the entity is retired and there is no fallback.
	 */
	static void afterHandOver(Object scheduled, Runnable retired) {
		if (scheduled != null) {
			return;
		}
		if (retired != null) {
			retired.run();
			return;
		}
		// Without a fallback, the caller learns of the retirement only through this exception,
		// which escapes runFor.
		throw new IllegalStateException("The player is no longer in the world.");
	}

	/**
	 * Runs a task on the region that owns a chunk on Folia, or through {@link #run} otherwise.
	 */
	static void runAt(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
		// If the region scheduler is unavailable, the task runs on the global region or the main
		// thread, not on the region that owns the chunk.
		if (REGIONISED && runOnRegion(plugin, world, chunkX, chunkZ, task)) {
			return;
		}
		run(plugin, task);
	}

	/**
	 * Runs a task on Folia's region scheduler for a chunk.
	 *
	 * @param plugin the owning plugin.
	 * @param world the chunk's world.
	 * @param chunkX the chunk's x coordinate.
	 * @param chunkZ the chunk's z coordinate.
	 * @param task the work.
	 *
	 * @return whether Folia accepted the work.
	 */
	static boolean runOnRegion(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
		if (REGION_SCHEDULER != null && REGION_EXECUTE != null) {
			Object scheduler = schedulerOf(REGION_SCHEDULER, plugin.getServer());
			if (scheduler == null) {
				return false;
			}
			try {
				// chunkX and chunkZ are chunk coordinates, not block coordinates. They are boxed
				// into the reflective call unchanged.
				REGION_EXECUTE.invoke(scheduler, plugin, world, chunkX, chunkZ, task);
				return true;
			} catch (InvocationTargetException e) {
				throw unchecked(e.getCause());
			} catch (IllegalAccessException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Whether the current thread owns the player's region. Without the region API
	 * there is one thread and it owns everything.
	 *
	 * @param server the server.
	 * @param player the player the work is about.
	 *
	 * @return whether the current thread may touch the player.
	 */
	static boolean ownsRegionOf(Server server, Player player) {
		if (OWNED_BY_CURRENT_REGION == null) {
			// There is no region API, hence no region to own.
			return true;
		}
		try {
			// Comparing with Boolean.TRUE treats a null answer as not owned.
			return Boolean.TRUE.equals(OWNED_BY_CURRENT_REGION.invoke(server, player));
		} catch (ReflectiveOperationException e) {
			// A failed probe does not stop the work.
			return true;
		}
	}

	/**
	 * Executes a task on Folia's global region scheduler.
	 *
	 * @param plugin the owning plugin.
	 * @param task the work.
	 *
	 * @return whether there was a scheduler to run it.
	 */
	static boolean runOnGlobalRegion(Plugin plugin, Runnable task) {
		if (GLOBAL_SCHEDULER != null && GLOBAL_EXECUTE != null) {
			Object scheduler = schedulerOf(GLOBAL_SCHEDULER, plugin.getServer());
			if (scheduler == null) {
				return false;
			}
			try {
				GLOBAL_EXECUTE.invoke(scheduler, plugin, task);
				return true;
			} catch (InvocationTargetException e) {
				throw unchecked(e.getCause());
			} catch (IllegalAccessException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Reads a scheduler off its owner.
	 *
	 * @param getter the getter to invoke.
	 * @param owner the object it answers on.
	 *
	 * @return the scheduler, or {@code null} when it could not be read.
	 */
	private static Object schedulerOf(Method getter, Object owner) {
		try {
			return getter.invoke(owner);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * Paper's {@code RegionizedServer} only exists on Folia.
	 *
	 * @return whether this is Folia.
	 */
	private static boolean detectRegions() {
		try {
			// The one-argument form loads and initialises the class through this class's loader.
			// Only whether the class is found matters.
			Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Looks a public method up by name and parameter types.
	 *
	 * @param type the class carrying the method.
	 * @param name the method name.
	 * @param parameters the parameter types.
	 *
	 * @return the method, or {@code null} when it is not there.
	 */
	private static Method lookup(Class<?> type, String name, Class<?>... parameters) {
		try {
			// getMethod sees only public methods, inherited ones included.
			return type.getMethod(name, parameters);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Lets a task failure propagate unchanged instead of wrapped.
	 *
	 * @param cause the invocation's target exception.
	 *
	 * @return a runtime exception when the cause cannot be rethrown at its own type.
	 */
	private static RuntimeException unchecked(Throwable cause) {
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		// A RuntimeException is returned so the caller can throw it, and an Error is thrown from
		// here directly. Any other checked cause is wrapped, so callers can throw it without
		// declaring it.
		return new IllegalStateException(cause);
	}
}
