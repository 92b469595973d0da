// Stand-in for the Bukkit API class org.bukkit.event.entity.EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another entity. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause) {
        super(damagee, cause);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
