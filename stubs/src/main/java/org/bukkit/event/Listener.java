/*
 * Stand-in for the real server API: a holder of event handlers.
 */
package org.bukkit.event;

/** Holds {@link EventHandler} methods. */
public interface Listener {
}
