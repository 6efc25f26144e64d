/*
 * Stand-in for the real server API: an event a listener can stop.
 */
package org.bukkit.event;

/** An event whose outcome can be cancelled. */
public interface Cancellable {

    /** Whether the event is cancelled. */
    boolean isCancelled();

    /** Cancels the event, or lets it go on. */
    void setCancelled(boolean cancel);
}
