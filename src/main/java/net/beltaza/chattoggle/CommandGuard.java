/*
 * While the server-wide switch is closed, cancels player commands whose bare name is in the
 * configured guard list, unless the player holds the bypass permission. The player is then told
 * the command and the remaining time, and a deny sound plays. Settings and the plugin's switch are
 * read live on every command, and bareName normalises the typed line before the lower-cased
 * lookup.
 */
package net.beltaza.chattoggle;

import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Extends the global switch to configured commands, which never produce an
 * {@code AsyncPlayerChatEvent} and so are not caught by {@link ChatLock}.
 *
 * <p>While public chat is closed, a listed command is cancelled and the player
 * is told why. Registered at {@code LOWEST}; with the chat open only the
 * switch is read.
 */
final class CommandGuard implements Listener {

    private final ChatTogglePlugin plugin;

    CommandGuard(ChatTogglePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Settings s = plugin.settings();

        // Nothing to guard: feature off, switch open or no commands listed.
        if (!s.guardEnabled || !s.globalEnabled || plugin.chatOpen() || s.guardCommands.isEmpty()) {
            return;
        }

        Player player = event.getPlayer();
        // As in ChatLock, an empty bypass node means nobody bypasses.
        if (!s.permBypass.isEmpty() && player.hasPermission(s.permBypass)) {
            return;
        }

        String command = bareName(event.getMessage());
        // The lookup uses the lower-cased name, so only lower-case list entries can match, while
        // the message shows the name as typed.
        if (command.isEmpty() || !s.guardCommands.contains(command.toLowerCase(Locale.ROOT))) {
            return;
        }

        event.setCancelled(true);
        plugin.tell(player, "command-blocked", Map.of(
                "command", command, "remaining", plugin.remainingText()));
        plugin.cue(player, "deny");
    }

    /**
     * Reduce a raw command line to the name it runs: {@code /plugin:me hello}
     * -> {@code me}. The namespace is dropped so a namespaced form cannot walk
     * around a list keyed on the bare name.
     */
    static String bareName(String message) {
        if (message == null) {
            return "";
        }
        // Example: "/plugin:me hello" is trimmed and loses its slash to give "plugin:me hello", is
        // cut at the first space to give "plugin:me", then keeps what follows the colon: "me". A
        // line of only "/" yields an empty name.
        String name = message.trim();
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        int space = name.indexOf(' ');
        if (space >= 0) {
            name = name.substring(0, space);
        }
        int colon = name.indexOf(':');
        if (colon >= 0) {
            // Only the first colon splits, so "a:b:c" becomes "b:c".
            name = name.substring(colon + 1);
        }
        return name.trim();
    }

}
