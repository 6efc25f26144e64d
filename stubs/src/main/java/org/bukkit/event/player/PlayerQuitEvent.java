/*
 * Stand-in for the real server API: a player leaves the server.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player disconnects. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
