// Stand-in for the Bukkit API interface org.bukkit.entity.Projectile.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** An arrow, trident or other thing in flight. */
public interface Projectile extends Entity {

    ProjectileSource getShooter();
}
