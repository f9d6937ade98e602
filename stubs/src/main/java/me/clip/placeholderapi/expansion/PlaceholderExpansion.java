// Stand-in for the PlaceholderAPI API: only what the plug-in calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.placeholderapi.PlaceholderAPIStandIn;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPIStandIn.register(this);
    }
}
