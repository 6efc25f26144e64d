/*
 * Stand-in for the real server API: a command, as executors receive it.
 */
package org.bukkit.command;

/** A command known to the server. */
public abstract class Command {
}
