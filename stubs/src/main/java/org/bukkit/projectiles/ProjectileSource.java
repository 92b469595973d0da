// Stand-in for the Bukkit API interface org.bukkit.projectiles.ProjectileSource.
package org.bukkit.projectiles;

/** What shot a projectile. */
public interface ProjectileSource {
}
