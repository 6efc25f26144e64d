/*
 * Stand-in for the real server API: a command declared in plugin.yml, with its executor and
 * tab completer.
 */
package org.bukkit.command;

/** A command a plugin declared; the host runs its executor. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    /** Sets what runs the command. */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** What runs the command, or null before one is set. */
    public CommandExecutor getExecutor() {
        return executor;
    }

    /** Sets what completes the command's arguments. */
    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** What completes the command's arguments, or null. */
    public TabCompleter getTabCompleter() {
        return completer;
    }
}
