// Stand-in for PlaceholderAPI: a plug-in's set of %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.PlaceholderAPI;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Kept across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    /** The value of %identifier_params%, or null when the expansion does not know the params. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Adds the expansion to PlaceholderAPI's registry; false when its identifier is taken. */
    public boolean register() { return PlaceholderAPI.register(this); }
}
