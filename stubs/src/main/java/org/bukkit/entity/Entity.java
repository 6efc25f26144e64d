/*
 * Stand-in for the real server API: a thing in the world with its own scheduler.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

/** Something in the world, such as a player. */
public interface Entity {

    /** Runs tasks on the thread that owns this entity. */
    EntityScheduler getScheduler();
}
