/*
 * Stand-in for the real server API: a public chat line, before it reaches its recipients.
 */
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player's public chat line; the host sends it to the recipients left when no one cancels. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private final String message;
    private final Set<Player> recipients;
    private boolean cancel;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who);
        this.message = message;
        this.recipients = players;
    }

    /** The line as typed. */
    public String getMessage() {
        return message;
    }

    /** Who will receive the line; listeners may remove players. */
    public Set<Player> getRecipients() {
        return recipients;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
