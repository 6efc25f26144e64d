/*
 * Stand-in for the real server API: whoever runs a command - a player or the console.
 */
package org.bukkit.command;

/** Runs commands and receives messages. */
public interface CommandSender {

    /** Shows a line of text to the sender. */
    void sendMessage(String message);

    /** Whether the sender holds the permission node. */
    boolean hasPermission(String name);

    /** The sender's name. */
    String getName();
}
