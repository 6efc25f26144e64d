/*
 * One YAML file in the plugin's data folder, copied from the jar on the first start and loaded
 * into a YamlConfiguration. A fresh ConfigFile is made for each load, so a reload never changes
 * values that were already read.
 */
package net.beltaza.chattoggle.lib.config;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** A configuration file of the plugin. */
public final class ConfigFile {

    private final JavaPlugin plugin;
    private final String name;
    private YamlConfiguration yaml = new YamlConfiguration();

    /** The file {@code name} in the data folder of {@code plugin}. */
    public ConfigFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /**
     * Read the file from disk.
     *
     * @param copyDefault copy the bundled file into the data folder when it is missing
     * @return this file, loaded
     */
    public ConfigFile load(boolean copyDefault) {
        File file = new File(plugin.getDataFolder(), name);
        if (copyDefault && !file.exists()) {
            plugin.saveResource(name, false);
        }
        yaml = YamlConfiguration.loadConfiguration(file);
        return this;
    }

    /** The loaded contents. */
    public YamlConfiguration yaml() {
        return yaml;
    }
}
