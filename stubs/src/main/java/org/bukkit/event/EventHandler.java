// Stand-in for the Bukkit API annotation org.bukkit.event.EventHandler.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method; its one parameter names the event. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    /** @return when among the event's handlers this one runs */
    EventPriority priority() default EventPriority.NORMAL;

    /** @return whether a cancelled event skips this handler */
    boolean ignoreCancelled() default false;
}
