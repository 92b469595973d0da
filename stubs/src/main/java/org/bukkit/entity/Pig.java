// Stand-in for the Bukkit API interface org.bukkit.entity.Pig.
package org.bukkit.entity;

/** A pig. */
public interface Pig extends Ageable {

    /** @deprecated as in the API */
    @Deprecated
    boolean hasSaddle();
}
