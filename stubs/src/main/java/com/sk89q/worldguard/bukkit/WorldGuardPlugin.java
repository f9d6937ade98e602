// Stand-in for the WorldGuard 7 API: only what the plug-in calls.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.worldguard.WorldGuardStandIn;

public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin inst;

    public WorldGuardPlugin() {
        inst = this;
    }

    public static WorldGuardPlugin inst() { return inst; }

    /**
     * Ignores the player, which WorldGuard's own wrapPlayer wraps.
     */
    public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(); }

    @Override
    public void onEnable() {
        WorldGuardStandIn.enable(this);
    }
}
