// Stand-in for the Bukkit API interface org.bukkit.metadata.Metadatable.
package org.bukkit.metadata;

import java.util.List;

/** Something plugins may attach values to by key (for example "vanished"). */
public interface Metadatable {

    List<MetadataValue> getMetadata(String metadataKey);
}
