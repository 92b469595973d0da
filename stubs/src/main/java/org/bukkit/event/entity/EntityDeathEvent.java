// Stand-in for the Bukkit API class org.bukkit.event.entity.EntityDeathEvent.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/** A living entity dies. */
public class EntityDeathEvent extends EntityEvent {

    private final List<ItemStack> drops;
    private int dropExp;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = drops;
        this.dropExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getDroppedExp() {
        return dropExp;
    }
}
