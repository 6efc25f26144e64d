/*
 * Common base of the plugin's main class: a JavaPlugin that can take itself out of service when
 * its start fails.
 */
package net.beltaza.chattoggle.lib;

import org.bukkit.plugin.java.JavaPlugin;

/** A plugin that can disable itself. */
public abstract class SKModule extends JavaPlugin {

    /** Disable this plugin through the server, which then runs onDisable. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
