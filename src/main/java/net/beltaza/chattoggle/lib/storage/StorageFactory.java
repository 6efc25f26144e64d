/*
 * Builds the plugin's storage from the storage section of settings.yml: a YAML file in the data
 * folder, read whole at start and written whole on each flush. A file that cannot be read stops
 * the start rather than being overwritten.
 */
package net.beltaza.chattoggle.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Makes the configured {@link Storage}. */
public final class StorageFactory {

    private StorageFactory() {}

    /** Open the storage that {@code section} describes ({@code file}: name in the data folder). */
    public static Storage build(Plugin plugin, ConfigurationSection section) {
        File file = new File(plugin.getDataFolder(), section.getString("file", "data.yml"));
        YamlConfiguration data = new YamlConfiguration();
        if (file.exists()) {
            try {
                data.load(file);
            } catch (IOException | InvalidConfigurationException ex) {
                throw new IllegalStateException("Cannot read " + file, ex);
            }
        }
        return new YamlStorage(file, data);
    }

    /** Rows as nested sections namespace -> key -> field; synchronized, as the writer thread and shutdown share it. */
    private static final class YamlStorage implements Storage {

        private final File file;
        private final YamlConfiguration data;

        YamlStorage(File file, YamlConfiguration data) {
            this.file = file;
            this.data = data;
        }

        @Override
        public synchronized Map<String, String> read(String namespace, String key) {
            return row(data.getConfigurationSection(namespace + "." + key));
        }

        @Override
        public synchronized Map<String, Map<String, String>> readAll(String namespace) {
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            ConfigurationSection section = data.getConfigurationSection(namespace);
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    rows.put(key, row(section.getConfigurationSection(key)));
                }
            }
            return rows;
        }

        @Override
        public synchronized void write(String namespace, String key, Map<String, String> row) {
            data.set(namespace + "." + key, new LinkedHashMap<>(row));
        }

        @Override
        public synchronized void flush() {
            try {
                data.save(file);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        @Override
        public void close() {
            // Nothing stays open: every flush writes the whole file.
        }

        private static Map<String, String> row(ConfigurationSection section) {
            Map<String, String> row = new LinkedHashMap<>();
            if (section != null) {
                section.getKeys(false).forEach(field -> row.put(field, section.getString(field)));
            }
            return row;
        }
    }
}
