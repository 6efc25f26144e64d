/*
 * Stand-in for the real server API: a plugin's plugin.yml.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The fields of plugin.yml that the host reads. */
public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        yaml = new Yaml().load(stream);
    }

    /** The plugin's name. */
    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    /** The plugin's version. */
    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    /** The class the host creates. */
    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** The declared commands by name. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Map.of();
    }
}
