/*
 * Stand-in for the real server API: the static access point to the one running server.
 */
package org.bukkit;

import java.util.Collection;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import org.bukkit.entity.Player;

/** Static shortcuts to the running {@link Server}. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /** The running server. */
    public static Server getServer() {
        return server;
    }

    /** Set by the host at start; unlike the real one it may be set again, for a restart in tests. */
    public static void setServer(Server running) {
        server = running;
    }

    /** Players online now. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** The scheduler of the global region. */
    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }
}
