/*
 * Stand-in for the real server API: completes a command's arguments.
 */
package org.bukkit.command;

import java.util.List;

/** Offers completions for the last argument. */
public interface TabCompleter {

    /** Candidates for the last of {@code args}. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
