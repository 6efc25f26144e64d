/*
 * Cancels public chat messages while the server-wide switch is closed. It does nothing when the
 * global feature is off or the sender holds the bypass permission. Settings and switch state are
 * read live from the plugin on every event. The cancel happens at once on the chat thread, while
 * the denial message and sound are deferred to the sender's entity scheduler. The timed or untimed
 * wording is chosen by whether a close end time is set.
 */
package net.beltaza.chattoggle;

import java.util.Map;

import net.beltaza.chattoggle.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Blocks public chat while the switch issued by {@code /chatglobaltoggle} is
 * closed. Holders of the bypass permission keep talking.
 *
 * <p>Runs at {@code LOWEST}, ahead of {@link ChatVisibility}. The denial
 * message is sent on the player's own thread.
 */
final class ChatLock implements Listener {

    private final ChatTogglePlugin plugin;

    ChatLock(ChatTogglePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings settings = plugin.settings();
        if (!settings.globalEnabled || plugin.chatOpen()) {
            return;
        }

        Player player = event.getPlayer();
        // An empty bypass node means nobody bypasses, the opposite of the plugin's has check,
        // where an empty node lets everyone through.
        if (!settings.permBypass.isEmpty() && player.hasPermission(settings.permBypass)) {
            return;
        }

        event.setCancelled(true);
        // The remaining text is computed now on the chat thread, so it reflects the moment of
        // denial rather than when the scheduled task runs.
        Map<String, String> placeholders = Map.of("remaining", plugin.remainingText());
        Scheduler.atEntity(plugin, player, () -> {
            // The player may have disconnected before the scheduled task runs.
            if (!player.isOnline()) {
                return;
            }
            plugin.tell(player, plugin.lockUntil() > 0 ? "chat-closed-timed" : "chat-closed",
                    placeholders);
            plugin.cue(player, "deny");
        });
    }

}
