/*
 * Stand-in for the real server API: the order in which handlers run.
 */
package org.bukkit.event;

/** Handler order, first to last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
