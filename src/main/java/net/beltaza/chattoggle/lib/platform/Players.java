/*
 * Gives plugin code three player utilities: running an action once per online player via the
 * scheduler, testing whether a command sender may see a player, and listing visible player names
 * for matching. The name listing reuses canSee, so console senders see everyone.
 */
package net.beltaza.chattoggle.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Small helpers around {@link Player}-shaped operations: bulk iteration,
 * name lookups, and command-sender visibility filtering.
 */
public final class Players {

    private Players() {}

    /**
     * Visit every currently-online player through the entity scheduler.
     * Runs once per player, over a snapshot of the online players.
     */
    public static void each(Plugin plugin, Consumer<Player> action) {
        // Copying the online collection fixes which players get a task at call time, so joins or
        // quits during the loop cannot disturb iteration.
        for (Player p : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(plugin, p, () -> action.accept(p));
        }
    }

    /**
     * {@code true} if {@code sender} is allowed to see {@code target}.
     * Always {@code true} for non-player senders.
     */
    public static boolean canSee(CommandSender sender, Player target) {
        if (!(sender instanceof Player viewer)) return true;
        return viewer.canSee(target);
    }

    /**
     * All online player names visible to {@code sender}, optionally
     * filtered by a case-insensitive prefix.
     */
    public static List<String> visibleNames(CommandSender sender) {
        return visibleNames(sender, "");
    }

    public static List<String> visibleNames(CommandSender sender, String prefix) {
        // A null prefix is treated like an empty one, which every name matches; Locale.ROOT keeps
        // case folding the same whatever the server's default locale.
        String lowercasePrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!canSee(sender, p)) continue;
            String name = p.getName();
            // For example, prefix "st" matches "Steve" and "STAN"; the name is added with its
            // original casing.
            if (name.toLowerCase(Locale.ROOT).startsWith(lowercasePrefix)) {
                out.add(name);
            }
        }
        return out;
    }
}
