package com.fennovo.playerDummies.storage;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One stored dummy, as written to data/<uuid>.yml by DummyStorage.
 */
public record DummyRecord(
        UUID uuid,
        UUID owner,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        int chunkX,
        int chunkZ,
        String npcType,
        String skinName,
        String customName
) {

    public static DummyRecord fromLocation(UUID id, UUID owner, Location loc, String npcType, String skinName, String customName) {
        return new DummyRecord(id, owner, loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(), loc.getChunk().getX(), loc.getChunk().getZ(),
                npcType, skinName, customName);
    }

    /**
     * Returns null while the record's world is not loaded, so callers skip the record.
     */
    public Location toLocation() {
        World w = Bukkit.getWorld(world);
        if (w == null) {
            return null;
        }
        return new Location(w, x, y, z, yaw, pitch);
    }
}
