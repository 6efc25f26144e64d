/*
 * Stand-in for the real server API: a player known by id, online or not.
 */
package org.bukkit;

import java.util.UUID;

/** A player, online or not. */
public interface OfflinePlayer {

    /** The player's lasting id. */
    UUID getUniqueId();

    /** Whether the player is connected now. */
    boolean isOnline();
}
