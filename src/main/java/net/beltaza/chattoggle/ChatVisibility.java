/*
 * Filters public chat per recipient. For each chat event it removes every recipient whose stored
 * visibility is off from the event's recipient set, and can count each removal as a missed
 * message. It returns early when the feature is off, when the sender holds the always-visible
 * permission, or when the default is shown and the store counts no hidden records. A player's
 * missed counter is cleared on quit.
 */
package net.beltaza.chattoggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hides public chat from players who disabled their chat visibility.
 *
 * <p>Runs at {@code HIGH} and removes those players from the recipient set of
 * the chat event. The event is asynchronous; removal uses {@code removeAll}
 * and a recipient set that cannot be changed is reported once.
 */
final class ChatVisibility implements Listener {

    private final ChatTogglePlugin plugin;

    /**
     * Logged only once: a chat event runs for every single message, so a
     * persistently failing removal must not flood the console.
     */
    private final AtomicBoolean warnedImmutable = new AtomicBoolean();

    ChatVisibility(ChatTogglePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings s = plugin.settings();
        if (!s.visibilityEnabled) {
            return; // feature disabled
        }

        Player sender = event.getPlayer();
        // Messages of senders with the always-visible permission reach everyone.
        if (!s.alwaysVisiblePermission.isEmpty() && sender.hasPermission(s.alwaysVisiblePermission)) {
            return;
        }

        // Nothing to hide: default is "everyone sees chat" and no recorded
        // player hides it - skip the traversal entirely.
        if (s.visibilityDefaultShown && plugin.store().hiddenRecords() == 0) {
            return;
        }

        UUID senderId = sender.getUniqueId();
        Set<Player> recipients = event.getRecipients();

        // Only build a remove-list if at least one recipient actually has to
        // be hidden.
        List<Player> hidden = null;
        // Recipients are collected first and removed in one call, so the set is never modified
        // while it is being iterated.
        for (Player recipient : recipients) {
            UUID uid = recipient.getUniqueId();
            // With showOwnMessages set, the sender still sees their own line even if they hid
            // chat.
            if ((s.showOwnMessages && uid.equals(senderId)) || plugin.shows(recipient)) {
                continue;
            }
            if (hidden == null) {
                hidden = new ArrayList<>(4);
            }
            hidden.add(recipient);
        }
        // If nobody is hiding, there is nothing to do.
        if (hidden == null) {
            return;
        }

        try {
            recipients.removeAll(hidden);
        } catch (UnsupportedOperationException ex) {
            // The recipient set cannot be changed, so hiding fails here. Say
            // so rather than quietly do nothing.
            if (warnedImmutable.compareAndSet(false, true)) {
                plugin.getLogger().warning("Another plugin supplies a chat recipient list that cannot be changed - "
                        + "players who hid the chat keep seeing it. Set visibility.enabled to false to stop trying.");
            }
            return;
        }

        // Counting happens only after a successful removal, so nobody is credited with a message
        // they actually received.
        if (s.countMissed) {
            for (Player hiddenPlayer : hidden) {
                plugin.noteMissed(hiddenPlayer.getUniqueId());
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drop the missed-message counter when the player leaves.
        plugin.clearMissed(event.getPlayer().getUniqueId());
    }
}
