/*
 * Stand-in for the real server API: a loaded plugin.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A plugin the server loaded. */
public interface Plugin {

    /** The plugin's logger, named after it. */
    Logger getLogger();

    /** The plugin's name from plugin.yml. */
    String getName();

    /** The plugin's plugin.yml. */
    PluginDescriptionFile getDescription();

    /** plugins/NAME, where the plugin keeps its files. */
    File getDataFolder();
}
