/*
 * Runs plugin work on Paper's region schedulers, which Paper and Folia both have: the global
 * region for server-wide work and timers, an entity's own scheduler for work aimed at one player.
 * Task hides the Paper task type from callers, who only ever cancel it.
 */
package net.beltaza.chattoggle.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Scheduling that works the same on Paper and Folia. */
public final class Scheduler {

    /** A scheduled run that can be cancelled. */
    public interface Task {
        /** Stop the task before its next run. */
        void cancel();
    }

    private Scheduler() {}

    /** Whether the server is Folia, whose regions tick on several threads. */
    public static boolean folia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /** Run once on the global region, on its next tick. */
    public static void global(Plugin plugin, Runnable run) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, run);
    }

    /** Run once on the thread that owns {@code entity}; skipped when it is gone first. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable run) {
        entity.getScheduler().run(plugin, task -> run.run(), null);
    }

    /** Run once on the global region after {@code ticks}. */
    public static Task later(Plugin plugin, Runnable run, long ticks) {
        return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> run.run(), ticks)::cancel;
    }

    /** Run on the global region after {@code delay} ticks, then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable run, long delay, long period) {
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> run.run(), delay, period)::cancel;
    }
}
