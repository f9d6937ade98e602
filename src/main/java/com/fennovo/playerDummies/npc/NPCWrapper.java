package com.fennovo.playerDummies.npc;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface NPCWrapper {

    /**
     * NPCManager stores these constant names as strings in entity data. After a rename, stored
     * values no longer match and read back as null.
     */
    enum EquipmentSlot {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS, HAND, OFF_HAND
    }

    /**
     * Get the UUID of the dummy
     */
    UUID getId();

    /**
     * Get the owner UUID
     */
    UUID getOwner();

    /**
     * Get the current location of the NPC
     */
    Location getLocation();

    /**
     * Teleport the NPC to a location
     * @param location Target location
     * @return true if successful
     */
    boolean teleport(Location location);

    /**
     * Remove the NPC from the world
     */
    void remove();

    /**
     * Check if the NPC is still valid/spawned
     */
    boolean isValid();

    /**
     * Set the custom name shown above the NPC
     * @param name Custom name
     */
    void setCustomName(String name);

    /**
     * Set whether the custom name is visible
     * @param visible true to show name above head
     */
    void setCustomNameVisible(boolean visible);

    /**
     * Get the underlying entity
     */
    Entity getEntity();

    void setEquipment(EquipmentSlot slot, ItemStack item);

    ItemStack getEquipment(EquipmentSlot slot);

    void configureStatic();

    String getSkinName();

    void setSkin(String skinName);
}
