/*
 * Exposes the plugin's switch state to PlaceholderAPI under the skchattoggle identifier. onRequest
 * first answers the server-wide keys, which need no player. Any other key requires a player and is
 * answered from the store's in-memory visibility map and the plugin's missed counter. persist
 * keeps the expansion registered across PlaceholderAPI reloads.
 */
package net.beltaza.chattoggle;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.chattoggle.lib.text.Text;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion, registered only when PlaceholderAPI is installed.
 *
 * <p>Two kinds of {@code %skchattoggle_...%} placeholders:
 * <ul>
 *   <li>the global switch, available with no player around;</li>
 *   <li>one player's own switch and missed-message count.</li>
 * </ul>
 *
 * <p>Reads are served from memory.
 */
final class ChatTogglePlaceholders extends PlaceholderExpansion {

    private final ChatTogglePlugin plugin;

    private ChatTogglePlaceholders(ChatTogglePlugin plugin) {
        this.plugin = plugin;
    }

    /** Register the expansion; {@code false} when PAPI refuses it. */
    static boolean register(ChatTogglePlugin plugin) {
        return new ChatTogglePlaceholders(plugin).register();
    }

    // ---- identity ----

    @Override
    public String getIdentifier() {
        return "skchattoggle";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Survive {@code /papi reload}. */
    @Override
    public boolean persist() {
        return true;
    }

    // ---- lookup ----

    @Override
    public String onRequest(OfflinePlayer who, String identifier) {
        // Lower-casing with Locale.ROOT makes matching independent of the server locale, so GLOBAL
        // and global resolve alike.
        switch (identifier.toLowerCase(Locale.ROOT)) {
            case "global":         return String.valueOf(plugin.chatOpen());
            case "locked":         return String.valueOf(!plugin.chatOpen());
            case "global_status":  return Text.chat(plugin.statusWord(plugin.chatOpen(), true));
            case "remaining":      return String.valueOf(plugin.remainingSeconds());
            case "remaining_text": return plugin.remainingText();
            // hiding reports how many stored records hide chat, online or not, not how many online
            // players do.
            case "hiding":         return String.valueOf(plugin.store().hiddenRecords());
            default:               break;
        }
        // With no player, per-player keys and unknown keys both resolve to an empty string rather
        // than null.
        if (who == null) {
            return "";
        }

        // Players without a stored record get the configured default, the same fallback
        // ChatVisibility uses when filtering.
        boolean shown = plugin.store().shown(who.getUniqueId(), plugin.settings().visibilityDefaultShown);
        return switch (identifier.toLowerCase(Locale.ROOT)) {
            case "visible" -> String.valueOf(shown);
            case "hidden"  -> String.valueOf(!shown);
            case "status"  -> Text.chat(plugin.statusWord(shown, false));
            // The counter is cleared when the player quits, so an offline player reads 0.
            case "missed"  -> String.valueOf(plugin.missedCount(who.getUniqueId()));
            default        -> null;  // PAPI renders unresolvable placeholders as-is
        };
    }
}
