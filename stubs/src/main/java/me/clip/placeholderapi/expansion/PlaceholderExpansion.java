/*
 * Stand-in for PlaceholderAPI: the base class of an expansion.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** Answers %identifier_key% placeholders. */
public abstract class PlaceholderExpansion {

    /** The part before the first underscore. */
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of {@code params} for {@code player}; null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers this expansion; false when refused. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
