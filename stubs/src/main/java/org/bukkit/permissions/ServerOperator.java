// Stand-in for the Bukkit API interface org.bukkit.permissions.ServerOperator.
package org.bukkit.permissions;

/** Something that can be a server operator. */
public interface ServerOperator {

    boolean isOp();
}
