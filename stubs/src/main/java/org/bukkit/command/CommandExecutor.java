/*
 * Stand-in for the real server API: runs a command.
 */
package org.bukkit.command;

/** Runs a command for a sender. */
public interface CommandExecutor {

    /** Runs the command; false asks the server to show its usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
