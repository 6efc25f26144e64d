/*
 * Stand-in for the real server API (Paper): the scheduler of the global region, counted in ticks.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs server-wide tasks on the global region. */
public interface GlobalRegionScheduler {

    /** Runs {@code run} on the next tick. */
    void execute(Plugin plugin, Runnable run);

    /** Runs {@code task} once after {@code delayTicks}. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    /** Runs {@code task} after {@code initialDelayTicks}, then every {@code periodTicks}. */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
