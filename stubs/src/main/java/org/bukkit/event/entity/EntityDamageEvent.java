// Stand-in for the Bukkit API class org.bukkit.event.entity.EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity takes damage (here only kept as a player's last damage cause). */
public class EntityDamageEvent extends EntityEvent {

    private final DamageCause cause;

    public EntityDamageEvent(Entity damagee, DamageCause cause) {
        super(damagee);
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }

    /** What caused the damage. */
    public enum DamageCause {
        KILL, WORLD_BORDER, CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE,
        FIRE_TICK, MELTING, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE,
        STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL,
        HOT_FLOOR, CAMPFIRE, CRAMMING, DRYOUT, FREEZE, SONIC_BOOM
    }
}
