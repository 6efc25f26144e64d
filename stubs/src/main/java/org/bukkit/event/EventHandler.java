/*
 * Stand-in for the real server API: marks a listener method that handles an event.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method of a {@link Listener} that takes one event. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    /** When the handler runs: lower priorities first. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether a cancelled event skips this handler. */
    boolean ignoreCancelled() default false;
}
