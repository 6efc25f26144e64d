/*
 * Base plugin class that loads settings.yml and then hands control to the subclass's start hook.
 * Any exception from start is logged and turns into a self-disable, and stop runs on disable. The
 * loaded configuration sits in one field that reloadConfigFile replaces. The tell methods read the
 * message text and prefix from that field on every call, so a reload changes messages immediately.
 */
package net.beltaza.chattoggle;

import java.util.Map;

import net.beltaza.chattoggle.lib.SKModule;
import net.beltaza.chattoggle.lib.config.ConfigFile;
import net.beltaza.chattoggle.lib.platform.Startup;
import net.beltaza.chattoggle.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Shared plugin skeleton: loads {@code settings.yml}, runs {@link #start()},
 * disables the plugin when startup fails, and sends prefixed messages from the
 * configuration file.
 */
public abstract class ChatToggleBase extends SKModule {

    /** The loaded {@code settings.yml}. */
    private ConfigFile config;

    /**
     * Open storage, register handlers, arm timers. Runs after the
     * configuration file has been loaded.
     *
     * @throws Exception any failure; the plugin logs it and disables itself
     */
    protected abstract void start() throws Exception;

    /** Release what {@link #start()} opened. */
    protected void stop() {
    }

    // ---- plugin lifecycle ----

    @Override
    public final void onEnable() {
        // Loaded before start() so the subclass can parse its settings from config().
        config = new ConfigFile(this, "settings.yml").load(true);

        try {
            start();
            Startup.report(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            e.printStackTrace();
            // A startup failure disables the plugin here instead of propagating to the server.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        // The subclass's stop checks its fields for null, so it copes with a start that failed
        // before assigning them.
        stop();
    }

    // ---- configuration ----

    /** The backing {@link ConfigFile} - settings objects parse from this. */
    protected ConfigFile config() {
        return config;
    }

    /**
     * Re-read the configuration file from disk. Values already parsed into
     * other objects keep their old state until they are rebuilt from the
     * fresh {@link #config()}.
     */
    protected void reloadConfigFile() {
        // Replaces the field rather than editing it, so objects already parsed from the old
        // ConfigFile keep the old values.
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    // ---- messaging ----

    /**
     * Send the configured message {@code key}, prefixed with the plugin prefix
     * and with placeholders substituted. An unknown key or an empty entry
     * sends nothing.
     */
    public void tell(CommandSender to, String key, Map<String, String> placeholders) {
        // The empty default lets a missing key fall into the same silent return as an empty entry.
        String raw = config.yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The prefix is prepended before substitution, so placeholders inside the prefix are
        // filled as well; Text.chat is applied last, to the finished string.
        String message = Text.apply(config.yaml().getString("prefix", "") + raw, placeholders);
        to.sendMessage(Text.chat(message));
    }

    /** Same as {@link #tell(CommandSender, String, Map)} without placeholders. */
    public void tell(CommandSender to, String key) {
        tell(to, key, Map.of());
    }
}
