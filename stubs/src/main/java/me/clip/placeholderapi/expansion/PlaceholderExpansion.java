// Stand-in for the PlaceholderAPI API: only what the plug-in calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.placeholderapi.PlaceholderAPIStandIn;

/** Serves %identifier_params% placeholders. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for the params after "identifier_", or null to leave the placeholder as typed. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with PlaceholderAPI, replacing one with the same identifier; false when PlaceholderAPI is not enabled. */
    public boolean register() {
        return PlaceholderAPIStandIn.register(this);
    }
}
