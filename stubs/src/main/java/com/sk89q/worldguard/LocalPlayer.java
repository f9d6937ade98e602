// Stand-in for the WorldGuard 7 API: only what the plug-in calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.association.RegionAssociable;

import org.bukkit.entity.Player;

public class LocalPlayer implements RegionAssociable {
    private final Player player;

    public LocalPlayer(Player player) {
        this.player = player;
    }
}
