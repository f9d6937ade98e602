package com.fennovo.playerDummies.npc;

import com.fennovo.playerDummies.Config;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class NPCManager {
    /**
     * This is set only by initialize(). Until then createNPC throws and isCitizensNPC returns
     * false.
     */
    private static boolean citizensAvailable = false;

    private NPCManager() {}

    /**
     * Initialize the NPC system
     */
    public static void initialize() {
        if (Config.debugMode) {
            Bukkit.getLogger().info("[PlayerDummies] [DEBUG] Initializing NPC system...");
        }

        // Check Citizens availability
        citizensAvailable = Bukkit.getPluginManager().getPlugin("Citizens") != null
                && isCitizensApiPresent();
        if (citizensAvailable) {
            Bukkit.getLogger().info("[PlayerDummies] Citizens detected");
        } else if (Config.debugMode) {
            Bukkit.getLogger().info("[PlayerDummies] [DEBUG] Citizens plugin not available");
        }

        String npcSystem = determineNPCSystem();
        Bukkit.getLogger().info("[PlayerDummies] NPC Provider: " + npcSystem);

        if (Config.debugMode) {
            Bukkit.getLogger().info("[PlayerDummies] [DEBUG] Available providers: Citizens=" + citizensAvailable);
            Bukkit.getLogger().info("[PlayerDummies] [DEBUG] Final provider: " + npcSystem);
        }
    }

    /**
     * Determine which NPC system to use based on availability
     * @return The name of the NPC system being used
     */
    public static String determineNPCSystem() {
        return citizensAvailable ? "Citizens" : "Unavailable (Citizens missing)";
    }

    /**
     * Check if Citizens is available
     */
    public static boolean isCitizensAvailable() {
        return citizensAvailable;
    }

    /**
     * Create an NPC at the specified location
     * @param id The UUID of the dummy
     * @param owner The owner's UUID
     * @param location The location to spawn the NPC
     * @param name The custom name for the NPC
     * @param skinName The skin name to apply
     * @return The created NPC wrapper
     * @throws IllegalStateException if Citizens is not available
     */
    public static NPCWrapper createNPC(UUID id, UUID owner, Location location, String name, String skinName) {
        // There is no fallback provider. Callers must check isCitizensAvailable() or handle this
        // exception.
        if (!citizensAvailable) {
            throw new IllegalStateException("Citizens is required but not available");
        }
        return createCitizensNPC(id, owner, location, name, skinName);
    }

    private static NPCWrapper createCitizensNPC(UUID id, UUID owner, Location location, String name, String skinName) {
        try {
            NPCWrapper wrapper = new CitizensNPCWrapper(id, owner, location,
                    ChatColor.translateAlternateColorCodes('&', name), skinName);
            wrapper.configureStatic();
            return wrapper;
        } catch (Exception e) {
            Bukkit.getLogger().warning("[PlayerDummies] Failed to create Citizens NPC: " + e.getMessage());
            if (Config.debugMode) {
                Bukkit.getLogger().log(Level.WARNING, "[PlayerDummies] Citizens creation failure", e);
            }
            throw new RuntimeException("Failed to create Citizens NPC", e);
        }
    }

    private static Plugin plugin() {
        // The plugin is looked up by name on every call. This throws NullPointerException if no
        // plugin named "PlayerDummies" is loaded.
        return Objects.requireNonNull(Bukkit.getPluginManager().getPlugin("PlayerDummies"), "PlayerDummies plugin not loaded");
    }

    /**
     * Apply NPC markers to an entity
     * @param entity The entity to mark
     * @param id The dummy UUID
     * @param owner The owner UUID
     */
    public static void applyMarkers(Entity entity, UUID id, UUID owner) {
        if (entity == null) return;

        NamespacedKey dummyKey = new NamespacedKey(plugin(), "dummy");
        NamespacedKey ownerKey = new NamespacedKey(plugin(), "owner");
        NamespacedKey idKey = new NamespacedKey(plugin(), "id");

        // The dummy flag and id are always written, so id must not be null. The owner key is
        // written only for a non-null owner, so readers must handle its absence.
        entity.getPersistentDataContainer().set(dummyKey, PersistentDataType.BYTE, (byte)1);
        if (owner != null) entity.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, owner.toString());
        entity.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());
    }

    public static void setLastEquippedSlot(Entity entity, NPCWrapper.EquipmentSlot slot) {
        if (entity == null) return;
        NamespacedKey key = new NamespacedKey(plugin(), "last_equipped");
        // A null slot clears the stored value.
        if (slot == null) {
            entity.getPersistentDataContainer().remove(key);
        } else {
            entity.getPersistentDataContainer().set(key, PersistentDataType.STRING, slot.name());
        }
    }

    public static NPCWrapper.EquipmentSlot getLastEquippedSlot(Entity entity) {
        if (entity == null) return null;
        NamespacedKey key = new NamespacedKey(plugin(), "last_equipped");
        String v = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (v == null) return null;
        // A stored name that matches no constant reads back as null.
        try {
            return NPCWrapper.EquipmentSlot.valueOf(v);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Check if an entity is managed by Citizens
     * @param entity The entity to check
     * @return true if it's a Citizens NPC
     */
    public static boolean isCitizensNPC(Entity entity) {
        if (!citizensAvailable) return false;

        // Citizens is reached through reflection, so this class loads without it on the classpath.
        // Any reflective failure counts as "not an NPC".
        try {
            Class<?> citizensAPIClass = Class.forName("net.citizensnpcs.api.CitizensAPI");
            Method getNPCRegistry = citizensAPIClass.getMethod("getNPCRegistry");
            Object registry = getNPCRegistry.invoke(null);

            Method isNPC = registry.getClass().getMethod("isNPC", Entity.class);
            return (Boolean) isNPC.invoke(registry, entity);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isCitizensApiPresent() {
        try {
            Class.forName("net.citizensnpcs.api.CitizensAPI");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
