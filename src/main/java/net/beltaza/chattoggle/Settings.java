/*
 * The values of settings.yml, read once per start or reload into final fields, so chat threads
 * read one fixed snapshot while a reload swaps in a new one. Sounds maps each cue name to the
 * sound it plays; an empty entry plays nothing.
 */
package net.beltaza.chattoggle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Parsed configuration; never changed after construction. */
final class Settings {

    // ---- server-wide switch ----
    final boolean globalEnabled;
    final boolean globalRemember;
    final boolean globalAnnounce;
    final boolean globalLogToConsole;

    // ---- permissions (an empty node: see ChatTogglePlugin.has and ChatLock) ----
    final String permToggle;
    final String permReload;
    final String permGlobal;
    final String permBypass;
    final String alwaysVisiblePermission;

    // ---- personal switch ----
    final boolean visibilityEnabled;
    final boolean visibilityDefaultShown;
    final boolean showOwnMessages;
    final boolean countMissed;

    // ---- command guard ----
    final boolean guardEnabled;
    final Set<String> guardCommands;

    /** Seconds between periodic saves; zero or less saves only at stop. */
    final long saveIntervalSeconds;

    // ---- wording ----
    final String statusOpen;
    final String statusLocked;
    final String statusShown;
    final String statusHidden;
    final String unitHours;
    final String unitMinutes;
    final String unitSeconds;

    final Sounds sounds;

    Settings(ConfigurationSection yaml, Logger logger) {
        globalEnabled = yaml.getBoolean("global.enabled", true);
        globalRemember = yaml.getBoolean("global.remember", true);
        globalAnnounce = yaml.getBoolean("global.announce", true);
        globalLogToConsole = yaml.getBoolean("global.log-to-console", true);

        permToggle = yaml.getString("permissions.toggle", "");
        permReload = yaml.getString("permissions.reload", "chattoggle.reload");
        permGlobal = yaml.getString("permissions.global", "chattoggle.global");
        permBypass = yaml.getString("permissions.bypass", "");
        alwaysVisiblePermission = yaml.getString("permissions.always-visible", "");

        visibilityEnabled = yaml.getBoolean("visibility.enabled", true);
        visibilityDefaultShown = yaml.getBoolean("visibility.default-shown", true);
        showOwnMessages = yaml.getBoolean("visibility.show-own-messages", true);
        countMissed = yaml.getBoolean("visibility.count-missed", true);

        guardEnabled = yaml.getBoolean("guard.enabled", true);
        guardCommands = Set.copyOf(yaml.getStringList("guard.commands"));

        saveIntervalSeconds = yaml.getLong("save-interval-seconds", 300L);

        statusOpen = yaml.getString("status.open", "open");
        statusLocked = yaml.getString("status.locked", "closed");
        statusShown = yaml.getString("status.shown", "shown");
        statusHidden = yaml.getString("status.hidden", "hidden");
        unitHours = yaml.getString("units.hours", "h");
        unitMinutes = yaml.getString("units.minutes", "m");
        unitSeconds = yaml.getString("units.seconds", "s");

        sounds = new Sounds(yaml.getConfigurationSection("sounds"), logger);
    }

    /** Sound cues by name: each entry is "sound-key [volume [pitch]]". */
    static final class Sounds {

        private record Cue(String sound, float volume, float pitch) { }

        private final Map<String, Cue> cues = new HashMap<>();

        Sounds(ConfigurationSection section, Logger logger) {
            if (section == null) {
                return;
            }
            for (String name : section.getKeys(false)) {
                String[] parts = section.getString(name, "").trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue; // an empty entry silences the cue
                }
                try {
                    cues.put(name, new Cue(parts[0],
                            parts.length > 1 ? Float.parseFloat(parts[1]) : 1f,
                            parts.length > 2 ? Float.parseFloat(parts[2]) : 1f));
                } catch (NumberFormatException ex) {
                    logger.warning("sounds." + name + " in settings.yml has no valid volume or pitch - it stays silent.");
                }
            }
        }

        /** Play the cue {@code name} to {@code player}; an unknown or silent cue does nothing. */
        void play(Player player, String name) {
            Cue cue = cues.get(name);
            if (cue != null) {
                player.playSound(player, cue.sound(), cue.volume(), cue.pitch());
            }
        }
    }
}
