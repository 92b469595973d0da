/*
 * Keeps each online player's permission groups, read from the registered permission service, and
 * reports the player's name with the list whenever it differs from the last reading. Readings are
 * triggered on join and, every interval, for every online player. Each reading is handed to the
 * player's own thread through ServerThread before check runs. The last readings live in a
 * concurrent map keyed by lower-case name, which onQuit and stop clear, so a returning player is
 * always announced again. attach is the entry point and decides whether the class is used at all.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Ranks for servers that have no LuckPerms, taken from Vault's permission provider.
 *
 * <p>Stays inactive when LuckPerms is present, so there is one source of ranks.
 * Every permission class is reached by reflection, so this class loads whether
 * Vault is installed or not.</p>
 */
final class VaultRanks implements Listener {

	/** The name of this rank source. */
	static final String SOURCE = "vault";

	/** How often, in minutes, the groups of online players are re-read. */
	static final int INTERVAL_MINUTES = 5;

	private static final String PERMISSION = "net.milkbowl.vault.permission.Permission";

	private final Plugin plugin;
	private final Class<?> permissionType;
	private final BiConsumer<String, List<String>> onChange;
	/**
	 * The map is written from the threads that run check, which on a regionised server differ per
	 * player, hence the concurrent map.
	 */
	private final Map<String, List<String>> last = new ConcurrentHashMap<>();
	private volatile SharedTimer.Lease ticker;

	/**
	 * @param plugin the host plugin.
	 * @param permissionType Vault's {@code Permission} class, resolved on Vault's loader.
	 * @param onChange receives a player's name and groups whenever they change.
	 */
	VaultRanks(Plugin plugin, Class<?> permissionType, BiConsumer<String, List<String>> onChange) {
		this.plugin = plugin;
		this.permissionType = permissionType;
		this.onChange = onChange;
	}

	/**
	 * Registers the listener and starts the periodic re-read.
	 *
	 * @param plugin the host plugin.
	 * @param onChange receives a player's name and groups whenever they change.
	 *
	 * @return the listener, or null when LuckPerms is present, Vault is not installed
	 * or its permission class cannot be loaded.
	 */
	static VaultRanks attach(Plugin plugin, BiConsumer<String, List<String>> onChange) {
		if (LuckPermsRanks.isPresent()) {
			return null;
		}
		Plugin vault = plugin.getServer().getPluginManager().getPlugin("Vault");
		if (vault == null) {
			return null;
		}
		final Class<?> type;
		try {
			// The class is loaded and initialised through Vault's own loader, so it resolves even
			// though this plugin's loader may not see it.
			type = Class.forName(PERMISSION, true, vault.getClass().getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
		VaultRanks ranks = new VaultRanks(plugin, type, onChange);
		plugin.getServer().getPluginManager().registerEvents(ranks, plugin);
		// Changes made while a player stays online are only seen by re-reading on a clock.
		ranks.start();
		plugin.getLogger().info("MC-Sync: ranks are read through Vault (LuckPerms is not installed).");
		return ranks;
	}

	/**
	 * Reads every online player again on a clock, through {@link ServerThread}.
	 */
	private void start() {
		SharedTimer.Lease executor = SharedTimer.acquire("vault-ranks");
		this.ticker = executor;
		// The first re-read comes a full interval after start. Until then, onJoin covers players
		// who join.
		executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					// The clock thread only submits work. The loop over online players runs on the
					// global region or main thread, and each player is then handed on to that
					// player's own thread.
					ServerThread.run(VaultRanks.this.plugin, new Runnable() {
						@Override
						public void run() {
							for (Player player : VaultRanks.this.plugin.getServer().getOnlinePlayers()) {
								VaultRanks.this.checkLater(player);
							}
						}
					});
				} catch (RuntimeException e) {
					// A rejected submission must not cancel the clock.
				}
			}
		}, INTERVAL_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES);
	}

	/** Stops the clock and drops the last readings. */
	void stop() {
		SharedTimer.Lease executor = this.ticker;
		// The field is cleared before the lease is closed, so a later stop finds null and only
		// clears the map.
		this.ticker = null;
		if (executor != null) {
			executor.close();
		}
		this.last.clear();
	}

	/** Reads the joining player's groups. */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onJoin(PlayerJoinEvent event) {
		checkLater(event.getPlayer());
	}

	/** Forgets the quitting player so that the map cannot grow. */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent event) {
		// The key is built the same way as in check, so the entry written for this player is the
		// one removed. The player's next join reports the groups again.
		this.last.remove(event.getPlayer().getName().toLowerCase(Locale.ROOT));
	}

	/**
	 * Schedules a read of the player on the thread that owns the player.
	 */
	private void checkLater(Player player) {
		try {
			// No retired fallback is given, so a player who is already gone makes runFor throw
			// IllegalStateException, which the catch below swallows.
			ServerThread.runFor(this.plugin, player, new Runnable() {
				@Override
				public void run() {
					VaultRanks.this.check(player);
				}
			});
		} catch (RuntimeException e) {
			// A rejected submission is skipped.
		}
	}

	/** @return whether a permission provider with group support is registered. */
	boolean hasProvider() {
		return provider() != null;
	}

	/**
	 * Reads permission groups of one player and announces them only when they differ
	 * from the reading before, or when there was no reading at all.
	 *
	 * @param player the player to read.
	 */
	void check(Player player) {
		if (player == null || !player.isOnline()) {
			return;
		}
		Object permission = provider();
		if (permission == null) {
			return;
		}
		List<String> groups = groupsOf(permission, player);
		if (groups == null) {
			return;
		}
		String name = player.getName();
		// put returns the previous reading, or null for a first reading. A list never equals null,
		// so the first reading is always announced.
		List<String> previous = this.last.put(name.toLowerCase(Locale.ROOT), groups);
		if (!groups.equals(previous)) {
			// onChange runs on whichever thread ran check, not on the clock thread.
			this.onChange.accept(name, groups);
		}
	}

	/**
	 * @param permission the provider.
	 * @param player the player to read.
	 *
	 * @return group names, lower-cased and ordered, or null if they could not be read.
	 */
	List<String> groupsOf(Object permission, Player player) {
		try {
			TreeSet<String> groups = new TreeSet<>();
			// A provider without getPlayerGroups yields null here. That is not an array, so the
			// code falls through to the primary-group fallback.
			Object all = invoke(permission, "getPlayerGroups", player);
			if (all instanceof Object[]) {
				for (Object group : (Object[]) all) {
					add(groups, group);
				}
			}
			if (groups.isEmpty()) {
				// Falls back to the primary group.
				add(groups, invoke(permission, "getPrimaryGroup", player));
			}
			// The TreeSet sorts and removes duplicates after lower-casing, so ["VIP", " admin ",
			// "Admin"] becomes ["admin", "vip"]. With no group at all the list is empty, and an
			// empty list still counts as a reading.
			return Collections.unmodifiableList(new ArrayList<String>(groups));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return null;
		}
	}

	/**
	 * @param permission the provider.
	 * @param method the method of the provider to invoke.
	 * @param player the player.
	 *
	 * @return the result, or null when the provider does not have the method.
	 *
	 * @throws ReflectiveOperationException if it could not be invoked.
	 */
	private Object invoke(Object permission, String method, Player player) throws ReflectiveOperationException {
		final Method found;
		try {
			found = this.permissionType.getMethod(method, Player.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
		return found.invoke(permission, player);
	}

	/**
	 * @param groups the groups to add to.
	 * @param group the group of a provider, which may be anything.
	 */
	private static void add(TreeSet<String> groups, Object group) {
		// Null and blank names are skipped, so an empty primary group adds nothing.
		String name = group == null ? "" : String.valueOf(group).trim();
		if (!name.isEmpty()) {
			groups.add(name.toLowerCase(Locale.ROOT));
		}
	}

	/**
	 * Looks the provider up, re-reading the registration every time.
	 *
	 * @return the registered provider, or null when there is none or it has no group support.
	 */
	Object provider() {
		try {
			RegisteredServiceProvider registration = this.plugin.getServer().getServicesManager()
					.getRegistration(this.permissionType);
			Object permission = registration == null ? null : registration.getProvider();
			if (permission == null) {
				return null;
			}
			Object groupSupport = this.permissionType.getMethod("hasGroupSupport").invoke(permission);
			// Only an explicit false rejects the provider.
			return Boolean.FALSE.equals(groupSupport) ? null : permission;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return null;
		}
	}
}
