// Stand-in for the Bukkit API interface org.bukkit.Keyed.
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {

    NamespacedKey getKey();
}
