package com.fennovo.playerDummies.expansion;

import com.fennovo.playerDummies.PlayerDummies;
import com.fennovo.playerDummies.stats.DamageStats;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * Serves {@code %playerdummies_last_damage%}, the player's last damage on a dummy.
 */
public class PlaceholderAPIExpansion extends PlaceholderExpansion {

    private final PlayerDummies plugin;

    public PlaceholderAPIExpansion(PlayerDummies plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "playerdummies";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Kept registered across PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Unknown placeholders and requests without a player return null, which PlaceholderAPI
        // leaves as typed.
        if (player == null || !params.equalsIgnoreCase("last_damage")) {
            return null;
        }
        return DamageStats.getLastDamage(player.getUniqueId());
    }
}
