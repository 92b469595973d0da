// Stand-in for the Bukkit API interface org.bukkit.entity.ArmorStand.
package org.bukkit.entity;

/** An armour stand. */
public interface ArmorStand extends LivingEntity {

    boolean hasArms();

    boolean isSmall();
}
