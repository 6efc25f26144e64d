/*
 * Stand-in for the real server API: the plugins and their event handlers.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Keeps the plugins and the listeners they registered. */
public interface PluginManager {

    /** Registers every {@code @EventHandler} method of {@code listener}. */
    void registerEvents(Listener listener, Plugin plugin);

    /** A loaded plugin by name, or null. */
    Plugin getPlugin(String name);

    /** Runs the plugin's onDisable and drops its handlers and tasks. */
    void disablePlugin(Plugin plugin);
}
