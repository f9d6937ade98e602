// Stand-in for the WorldEdit 7 API: only what the plug-in calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location location) {
        return new Location();
    }
}
