// Stand-in for the Bukkit API type org.bukkit.Art (a painting's motive), an interface since 1.21.3.
package org.bukkit;

/** A painting's motive. */
public interface Art extends Keyed {
}
