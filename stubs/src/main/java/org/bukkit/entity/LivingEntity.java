// Stand-in for the Bukkit API interface org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

/** A living entity: a mob or a player. */
public interface LivingEntity extends Damageable, ProjectileSource {

    /** @return what it wears and holds, or null */
    EntityEquipment getEquipment();
}
