// Stand-in for the Bukkit API class org.bukkit.event.entity.EntityDeathEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** A living entity dies. */
public class EntityDeathEvent extends EntityEvent {

    public EntityDeathEvent(LivingEntity entity) {
        super(entity);
    }
}
