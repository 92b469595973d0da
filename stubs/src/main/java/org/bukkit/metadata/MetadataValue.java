// Stand-in for the Bukkit API interface org.bukkit.metadata.MetadataValue.
package org.bukkit.metadata;

/** One plugin's value under a metadata key. */
public interface MetadataValue {

    boolean asBoolean();
}
