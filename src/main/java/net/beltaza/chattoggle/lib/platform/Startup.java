/*
 * Reports a finished start in the plugin's log, with its name and version.
 */
package net.beltaza.chattoggle.lib.platform;

import org.bukkit.plugin.Plugin;

/** Start-up report. */
public final class Startup {

    private Startup() {}

    /** Log that {@code plugin} has started. */
    public static void report(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " is running.");
    }
}
