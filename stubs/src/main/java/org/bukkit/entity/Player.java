/*
 * Stand-in for the real server API: a connected player.
 */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** A player on the server. */
public interface Player extends Entity, CommandSender, OfflinePlayer {

    /** Whether this player may see {@code player}. */
    boolean canSee(Player player);

    /** Plays the sound named by its key to this player, at {@code entity}. */
    void playSound(Entity entity, String sound, float volume, float pitch);
}
