// Stand-in for the Bukkit API interface org.bukkit.entity.Ageable.
package org.bukkit.entity;

/** A mob that grows up. */
public interface Ageable extends LivingEntity {

    boolean isAdult();
}
