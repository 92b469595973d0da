// Stand-in for the Bukkit API interface org.bukkit.event.Cancellable.
package org.bukkit.event;

/** An event a listener may cancel. */
public interface Cancellable {

    boolean isCancelled();
}
