// Stand-in for the Bukkit API interface org.bukkit.entity.Entity: only the members MC-Sync calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.Metadatable;

/** Anything in a world that is not a block. */
public interface Entity extends Metadatable, CommandSender {

    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    /** @return what this entity rides, or null */
    Entity getVehicle();

    /** @return the last damage this entity took, or null */
    EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(EntityDamageEvent event);
}
