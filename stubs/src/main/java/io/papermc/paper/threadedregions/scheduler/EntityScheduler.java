/*
 * Stand-in for the real server API (Paper): the scheduler that follows one entity.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks for one entity while it is in the world. */
public interface EntityScheduler {

    /** Runs {@code task} on the next tick, or {@code retired} when the entity is gone first. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
