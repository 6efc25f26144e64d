/*
 * Stand-in for the real server API: the server as plugins see it.
 */
package org.bukkit;

import java.util.Collection;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/** The running server. */
public interface Server {

    /** Plugins and their event handlers. */
    PluginManager getPluginManager();

    /** Players online now. */
    Collection<? extends Player> getOnlinePlayers();

    /** The scheduler of the global region. */
    GlobalRegionScheduler getGlobalRegionScheduler();

    /** A command declared in a plugin.yml, or null. */
    PluginCommand getPluginCommand(String name);
}
