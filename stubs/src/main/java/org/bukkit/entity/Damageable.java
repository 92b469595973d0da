// Stand-in for the Bukkit API interface org.bukkit.entity.Damageable.
package org.bukkit.entity;

/** An entity with health. */
public interface Damageable extends Entity {

    double getHealth();
}
