// Stand-in for the Bukkit API interface org.bukkit.permissions.Permissible.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible extends ServerOperator {

    /** @return the permission's value: set explicitly, else the default plugin.yml gives it */
    boolean hasPermission(String name);
}
