/*
 * Stand-in for the real server API (Paper): a task a scheduler holds.
 */
package io.papermc.paper.threadedregions.scheduler;

/** A scheduled task. */
public interface ScheduledTask {

    /** Stops the task from running again. */
    void cancel();
}
