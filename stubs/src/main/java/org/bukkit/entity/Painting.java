// Stand-in for the Bukkit API interface org.bukkit.entity.Painting.
package org.bukkit.entity;

import org.bukkit.Art;

/** A painting. */
public interface Painting extends Hanging {

    Art getArt();
}
