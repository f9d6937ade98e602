package com.fennovo.playerDummies.dummy;

import com.fennovo.playerDummies.Config;
import com.fennovo.playerDummies.PlayerDummies;
import com.fennovo.playerDummies.npc.CitizensNPCWrapper;
import com.fennovo.playerDummies.npc.NPCManager;
import com.fennovo.playerDummies.npc.NPCWrapper;
import com.fennovo.playerDummies.storage.DummyRecord;
import com.fennovo.playerDummies.storage.DummyStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages dummy NPCs exclusively via Citizens' API.
 * Handles lifecycle (create/get/remove), item creation, storage persistence/restoration, and dynamic updates (name/skin).
 */
public class DummyManager {

    private final PlayerDummies plugin;
    private final DummyStorage storage;

    private final NamespacedKey dummyKey; // marks dummy items and entities
    private final NamespacedKey ownerKey;
    private final NamespacedKey idKey;

    /**
     * Keyed by dummy id, not by entity UUID, so a tracker survives its entity being replaced.
     */
    private final ConcurrentMap<UUID, DummyTracker> trackers = new ConcurrentHashMap<>();

    public DummyManager(PlayerDummies plugin, DummyStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.dummyKey = new NamespacedKey(plugin, "dummy");
        this.ownerKey = new NamespacedKey(plugin, "owner");
        this.idKey = new NamespacedKey(plugin, "id");
    }

    /**
     * Creates a placeable dummy item using configurable name, lore, and material.
     */
    public ItemStack createDummyItem(int amount) {
        FileConfiguration messages = Config.getMessagesConfig();
        String name = Config.getMessage("item.name");
        List<String> lore = new ArrayList<>();
        for (String line : messages.getStringList("item.lore")) {
            lore.add(ChatColor.translateAlternateColorCodes('&', line));
        }

        String configMaterial = plugin.getConfig().getString("item.material", "PLAYER_HEAD");
        // An unknown or misspelled material name falls back to PLAYER_HEAD.
        Material material = Material.matchMaterial(configMaterial);
        if (material == null) {
            material = Material.PLAYER_HEAD;
        }

        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        // If the item has no meta, it gets no name and no dummy marker, so isDummyItem will reject
        // it.
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);

            // Mark as dummy item
            meta.getPersistentDataContainer().set(dummyKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    public boolean isDummyItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // Only the presence of the key is checked, not its byte value.
        return pdc.has(dummyKey, PersistentDataType.BYTE);
    }

    /**
     * Spawns a dummy NPC at the player's targeted block using Citizens.
     */
    public NPCWrapper spawnDummy(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (!isDummyItem(inHand)) return null;

        // Only blocks within 5 blocks of the player count; anything farther returns null and the
        // placement is refused.
        Block targetBlock = player.getTargetBlockExact(5);
        if (targetBlock == null) {
            player.sendMessage(Config.getMessageWithPrefix("messages.general.invalid-placement"));
            return null;
        }

        // Consume item
        inHand.setAmount(inHand.getAmount() - 1);

        UUID dummyId = UUID.randomUUID();
        // The offsets put the NPC at the horizontal centre of the block, standing on its top face.
        Location spawnLoc = targetBlock.getLocation().add(0.5, 1.0, 0.5);
        // Face back toward the player: opposite of the player's yaw, with no pitch
        float oppositeYaw = (player.getLocation().getYaw() + 180f) % 360f;
        spawnLoc.setYaw(oppositeYaw);
        spawnLoc.setPitch(0f);

        // Personalize NPC using config (name, skin) at creation
        var cfg = plugin.getConfig();
        String customName = cfg.getString("npc-name", "&ePlayer Dummy");
        String skinName = cfg.getString("npc-skin", "");

        NPCWrapper npc = NPCManager.createNPC(dummyId, player.getUniqueId(), spawnLoc, customName, skinName);
        Entity entity = npc.getEntity();

        // Mark for recovery
        NPCManager.applyMarkers(entity, dummyId, player.getUniqueId());

        // Track
        DummyTracker tracker = new DummyTracker(plugin, entity);
        tracker.setNPCWrapper(npc);
        trackers.put(dummyId, tracker);

        // Save to storage
        storage.saveRecord(DummyRecord.fromLocation(dummyId, player.getUniqueId(), spawnLoc, "CITIZENS", skinName, customName));
        // This must run after saveRecord and trackers.put, because persistMetadataUpdate does
        // nothing unless both a stored record and a tracker with a wrapper exist for the id.
        applyAppearanceSilently(dummyId, customName, skinName);

        return npc;
    }

    /**
     * Checks if the given entity carries the dummy marker.
     */
    public boolean isDummyEntity(Entity entity) {
        if (entity == null) return false;
        
        // Check for dummy key
        if (entity.getPersistentDataContainer().has(dummyKey, PersistentDataType.BYTE)) {
            return true;
        }
        
        // Citizens NPCs are checked for the dummy key as well
        if (NPCManager.isCitizensNPC(entity)) {
            return entity.getPersistentDataContainer().has(dummyKey, PersistentDataType.BYTE);
        }
        
        return false;
    }

    /**
     * Returns true if the given player is authorized to open/destroy this dummy.
     */
    public boolean isOwner(Entity entity, Player player) {
        if (entity == null) return false;
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        String owner = pdc.get(ownerKey, PersistentDataType.STRING);
        // A dummy with no owner marker can be opened or destroyed by any player. Otherwise the
        // UUID strings are compared ignoring case.
        return owner == null || owner.equalsIgnoreCase(player.getUniqueId().toString());
    }

    /**
     * Returns the DummyTracker for a dummy UUID, or null.
     */
    public DummyTracker getTracker(UUID id) {
        return trackers.get(id);
    }

    public boolean updateDummyName(UUID dummyId, String rawName) {
        DummyTracker tracker = trackers.get(dummyId);
        if (tracker == null || tracker.getNPCWrapper() == null) return false;

        NPCWrapper npc = tracker.getNPCWrapper();
        npc.setCustomName(ChatColor.translateAlternateColorCodes('&', rawName));
        npc.setCustomNameVisible(plugin.getConfig().getBoolean("npc-name-visible", true));
        // The refresh runs before persisting so that the tracker and markers follow the entity the
        // rename may have produced.
        refreshTrackerState(dummyId, npc);
        // The raw name, with its & codes, is what gets stored. The NPC shows the translated form.
        persistMetadataUpdate(dummyId, rawName, npc.getSkinName());
        return true;
    }

    public boolean updateDummySkin(UUID dummyId, String skinName) {
        DummyTracker tracker = trackers.get(dummyId);
        if (tracker == null || tracker.getNPCWrapper() == null) return false;

        NPCWrapper npc = tracker.getNPCWrapper();
        npc.setSkin(skinName);
        refreshTrackerState(dummyId, npc);
        // The skin is re-applied at 5 and 20 ticks (0.25 s and 1 s at 20 TPS) in case the entity
        // is replaced again after the first refresh. Each run re-marks and re-tracks the entity.
        Bukkit.getScheduler().runTaskLater(plugin, () -> refreshTrackerState(dummyId, npc), 5L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> refreshTrackerState(dummyId, npc), 20L);
        // Passing null as the name keeps the stored name and changes only the skin.
        persistMetadataUpdate(dummyId, null, skinName);
        return true;
    }

    private void applyAppearanceSilently(UUID dummyId, String customName, String skinName) {
        // Null or blank values are skipped. The name is applied before the skin.
        if (customName != null && !customName.isBlank()) {
            updateDummyName(dummyId, customName);
        }
        if (skinName != null && !skinName.isBlank()) {
            updateDummySkin(dummyId, skinName);
        }
    }

    private void refreshTrackerState(UUID dummyId, NPCWrapper npc) {
        if (npc == null) return;
        
        // Always re-fetch the entity from the NPC - Citizens might change the entity instance
        // when renaming (removes old, spawns new), so we need to get the current one
        Entity entity = npc.getEntity();
        if (entity == null) return;

        // Re-apply markers to the entity (in case it changed after rename)
        UUID owner = npc.getOwner();
        NPCManager.applyMarkers(entity, dummyId, owner);
        
        // Re-configure the NPC to ensure it's still immovable
        npc.configureStatic();

        DummyTracker tracker = trackers.get(dummyId);
        // This is an identity comparison. If a different entity instance now backs the NPC, a
        // fresh tracker replaces the old one under the same id.
        if (tracker != null && tracker.getEntity() == entity) {
            // Tracker already points to the current entity, just update the NPC wrapper
            tracker.setNPCWrapper(npc);
        } else {
            // Replace tracker with new entity reference
            DummyTracker newTracker = new DummyTracker(plugin, entity);
            newTracker.setNPCWrapper(npc);
            trackers.put(dummyId, newTracker);
        }
    }

    /**
     * Retrieves a DummyTracker by Bukkit entity if it is a spawned dummy NPC.
     */
    public DummyTracker getTrackerForEntity(Entity entity) {
        if (entity == null) return null;
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        String idStr = pdc.get(idKey, PersistentDataType.STRING);
        if (idStr == null) return null;

        try {
            UUID id = UUID.fromString(idStr);
            DummyTracker tracker = trackers.get(id);
            if (tracker == null) {
                // A tracker created here has no NPC wrapper, so name and skin updates return false
                // for it until a refresh or restore sets one.
                tracker = new DummyTracker(plugin, entity);
                trackers.put(id, tracker);
            }
            return tracker;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Removes a dummy from tracking and storage.
     */
    public void removeTracker(UUID id) {
        // Dropping the tracker also deletes the stored record, so the dummy will not come back on
        // the next restore.
        trackers.remove(id);
        storage.remove(id);
    }

    /**
     * Fully removes a dummy NPC: Citizens NPC, tracker, and storage.
     */
    public boolean removeDummyCompletely(UUID dummyId) {
        DummyTracker tracker = trackers.get(dummyId);
        if (tracker != null && tracker.getNPCWrapper() != null) {
            try {
                // Failures while removing the Citizens NPC are swallowed. The tracker and the
                // stored record are dropped anyway.
                tracker.getNPCWrapper().remove();
            } catch (Exception ignored) {}
            removeTracker(dummyId); // This also removes from storage
            return true;
        }
        // Also check for the NPC by stored ID (in case tracker was lost)
        boolean removedLostNPC = false;
        // Fallback when no tracker exists: every loaded entity in every world is scanned for a
        // matching id marker. Storage is cleared even when none is found, and the method then
        // returns false.
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                PersistentDataContainer pdc = e.getPersistentDataContainer();
                String idStr = pdc.get(idKey, PersistentDataType.STRING);
                if (idStr != null && idStr.equalsIgnoreCase(dummyId.toString())) {
                    e.remove();
                    removedLostNPC = true;
                }
            }
        }
        removeTracker(dummyId);
        return removedLostNPC;
    }

    private void persistMetadataUpdate(UUID dummyId, String customName, String skinName) {
        DummyRecord existing = storage.get(dummyId);
        DummyTracker tracker = trackers.get(dummyId);
        // Without a stored record nothing is written, so this method updates records and never
        // creates them.
        if (existing == null || tracker == null || tracker.getNPCWrapper() == null) return;

        Location loc = tracker.getNPCWrapper().getLocation();
        if (loc == null) return;

        // A null argument means "keep the stored value". The position is always taken from the
        // NPC's current location, not from the old record.
        String finalName = customName != null ? customName : existing.customName();
        String finalSkin = skinName != null ? skinName : existing.skinName();

        DummyRecord updated = new DummyRecord(
                existing.uuid(), existing.owner(),
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(),
                loc.getChunk().getX(), loc.getChunk().getZ(),
                existing.npcType(), finalSkin, finalName
        );
        storage.saveRecord(updated);
    }

    /**
     * Returns a live view of all active trackers.
     */
    public Collection<DummyTracker> getAllTrackers() {
        // This is the map's live values view, so it reflects later additions and removals while
        // being iterated.
        return trackers.values();
    }

    /**
     * Returns the item for removal operations.
     */
    public ItemStack getReturnItem(int amount) {
        return createDummyItem(amount);
    }

    /**
     * Clears all tracker references from memory.
     */
    public void flushTrackers() {
        trackers.clear();
    }

    /**
     * Saves all currently spawned NPCs to storage with their current positions.
     */
    public void saveAllDummies() {
        int saved = 0;
        for (Map.Entry<UUID, DummyTracker> entry : trackers.entrySet()) {
            UUID dummyId = entry.getKey();
            DummyTracker tracker = entry.getValue();
            NPCWrapper npc = tracker.getNPCWrapper();
            
            // NPCs that are invalid, that have no location, or that have no existing record are
            // skipped. Only the position is refreshed here; name and skin keep their stored
            // values.
            if (npc == null || !npc.isValid()) continue;
            
            Location loc = npc.getLocation();
            if (loc == null) continue;
            
            // Get existing record to preserve owner and other metadata
            DummyRecord existing = storage.get(dummyId);
            if (existing == null) continue;
            
            // Create updated record with current position
            DummyRecord updated = new DummyRecord(
                    existing.uuid(),
                    existing.owner(),
                    loc.getWorld().getName(),
                    loc.getX(),
                    loc.getY(),
                    loc.getZ(),
                    loc.getYaw(),
                    loc.getPitch(),
                    loc.getChunk().getX(),
                    loc.getChunk().getZ(),
                    existing.npcType(),
                    existing.skinName(),
                    existing.customName()
            );
            
            storage.saveRecord(updated);
            saved++;
        }
        
        if (Config.debugMode || saved > 0) {
            plugin.getLogger().info("Saved " + saved + " dummy NPC(s) to storage");
        }
    }

    /**
     * Removes all dummy Citizens NPCs from the server.
     * This is called before restoring NPCs to prevent duplicates.
     */
    private void removeAllDummyCitizensNPCs() {
        if (!NPCManager.isCitizensAvailable()) return;
        
        int removed = 0;
        try {
            Class<?> citizensAPIClass = Class.forName("net.citizensnpcs.api.CitizensAPI");
            java.lang.reflect.Method getNPCRegistry = citizensAPIClass.getMethod("getNPCRegistry");
            Object registry = getNPCRegistry.invoke(null);
            
            // Get iterator from the registry
            java.lang.reflect.Method iteratorMethod = registry.getClass().getMethod("iterator");
            Object iterator = iteratorMethod.invoke(registry);
            
            // Collect NPCs to remove (first pass)
            List<Object> npcsToRemove = new ArrayList<>();
            java.lang.reflect.Method hasNext = iterator.getClass().getMethod("hasNext");
            // The iterator's runtime class may not be public. Without setAccessible, invoking
            // methods looked up on it could throw IllegalAccessException.
            hasNext.setAccessible(true);
            java.lang.reflect.Method next = iterator.getClass().getMethod("next");
            next.setAccessible(true);
            
            // Matches are collected first and destroyed in a second pass, so the registry is never
            // changed while its iterator is in use.
            while ((Boolean) hasNext.invoke(iterator)) {
                Object npc = next.invoke(iterator);
                try {
                    java.lang.reflect.Method isSpawned = npc.getClass().getMethod("isSpawned");
                    // Only spawned NPCs have an entity whose markers can be read, so despawned
                    // dummies are not removed here.
                    if ((Boolean) isSpawned.invoke(npc)) {
                        java.lang.reflect.Method getEntity = npc.getClass().getMethod("getEntity");
                        Object entityObj = getEntity.invoke(npc);
                        if (entityObj instanceof Entity entity) {
                            // Check if it's a dummy NPC we manage
                            Byte isDummy = entity.getPersistentDataContainer().get(dummyKey, PersistentDataType.BYTE);
                            // The marker must be exactly 1. A key that is present with another
                            // value does not count.
                            if (isDummy != null && isDummy == 1) {
                                npcsToRemove.add(npc);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Skip NPCs we can't inspect
                }
            }
            
            // Remove NPCs (second pass)
            for (Object npc : npcsToRemove) {
                try {
                    // Despawn first, then destroy
                    try {
                        java.lang.reflect.Method despawn = npc.getClass().getMethod("despawn");
                        despawn.invoke(npc);
                    } catch (Exception e) {
                        // May already be despawned
                    }
                    
                    // Destroy the NPC
                    java.lang.reflect.Method destroy = npc.getClass().getMethod("destroy");
                    destroy.invoke(npc);
                    removed++;
                } catch (Exception e) {
                    if (Config.debugMode) {
                        plugin.getLogger().warning("Failed to remove Citizens NPC: " + e.getMessage());
                    }
                }
            }
            
            if (removed > 0) {
                plugin.getLogger().info("Removed " + removed + " existing dummy Citizens NPC(s) before restoration");
            }
        } catch (Exception e) {
            if (Config.debugMode) {
                plugin.getLogger().warning("Error cleaning up Citizens NPCs: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores NPCs from storage.
     * First removes any existing dummy Citizens NPCs to prevent duplicates.
     */
    public void restoreNPCs() {
        if (Config.debugMode) {
            plugin.getLogger().info("Restoring saved NPCs from data folder...");
        }
        
        // Remove all dummy Citizens NPCs to prevent duplicates before restoring from our data folder
        removeAllDummyCitizensNPCs();
        
        // An AtomicInteger is used because the count is also incremented from the deferred
        // lambdas.
        AtomicInteger restored = new AtomicInteger(0);
        for (DummyRecord record : storage.all()) {
            Location loc = record.toLocation();
            if (loc == null) {
                if (Config.debugMode) {
                    plugin.getLogger().warning("Could not restore NPC " + record.uuid() + " - world not loaded: " + record.world());
                }
                continue;
            }
            
            // Check if this NPC is already loaded (e.g., if plugin was reloaded)
            if (trackers.containsKey(record.uuid())) {
                if (Config.debugMode) {
                    plugin.getLogger().info("Skipping NPC " + record.uuid() + " - already loaded");
                }
                continue;
            }
            
            // Check if chunk is loaded, if not, load it first
            if (!loc.getChunk().isLoaded()) {
                // The chunk loads asynchronously, but the spawn is handed back to the main thread
                // through runTask because entity work must happen there.
                loc.getWorld().getChunkAtAsync(loc).thenAccept(chunk -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (spawnRestoredNPC(record)) {
                            restored.incrementAndGet();
                        }
                    });
                });
                continue;
            }
            
            if (spawnRestoredNPC(record)) {
                restored.incrementAndGet();
            }
        }
        
        // Clean up dummy NPCs that aren't in our storage/trackers
        // Wait a bit longer to ensure restored NPCs are fully initialized before cleanup
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            cleanupOrphanedNPCs();
            if (Config.debugMode || restored.get() > 0) {
                plugin.getLogger().info("Restored " + restored.get() + " NPC(s) from saved data");
            }
        }, 60L); // 3 seconds
    }
    
    /**
     * Removes duplicate NPCs that don't match our stored records.
     * Preserves tracked NPCs that match their stored record's world and chunk.
     */
    public void cleanupDuplicates() {
        if (!NPCManager.isCitizensAvailable()) return;
        
        int removed = 0;
        plugin.getLogger().info("Running post-restoration duplicate cleanup...");
        
        try {
            Class<?> citizensAPIClass = Class.forName("net.citizensnpcs.api.CitizensAPI");
            java.lang.reflect.Method getNPCRegistry = citizensAPIClass.getMethod("getNPCRegistry");
            Object registry = getNPCRegistry.invoke(null);
            
            // Get iterator from the registry
            java.lang.reflect.Method iteratorMethod = registry.getClass().getMethod("iterator");
            Object iterator = iteratorMethod.invoke(registry);
            
            // Collect NPCs to remove (first pass)
            List<Object> npcsToRemove = new ArrayList<>();
            java.lang.reflect.Method hasNext = iterator.getClass().getMethod("hasNext");
            hasNext.setAccessible(true);
            java.lang.reflect.Method next = iterator.getClass().getMethod("next");
            next.setAccessible(true);
            
            while ((Boolean) hasNext.invoke(iterator)) {
                Object npc = next.invoke(iterator);
                try {
                    java.lang.reflect.Method isSpawned = npc.getClass().getMethod("isSpawned");
                    if ((Boolean) isSpawned.invoke(npc)) {
                        java.lang.reflect.Method getEntity = npc.getClass().getMethod("getEntity");
                        Object entityObj = getEntity.invoke(npc);
                        if (entityObj instanceof Entity entity) {
                            // Check if it's a dummy NPC we manage
                            Byte isDummy = entity.getPersistentDataContainer().get(dummyKey, PersistentDataType.BYTE);
                            if (isDummy != null && isDummy == 1) {
                                String idStr = entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                                String worldName = entity.getWorld().getName();
                                int chunkX = entity.getLocation().getChunk().getX();
                                int chunkZ = entity.getLocation().getChunk().getZ();
                                
                                boolean shouldKeep = false;
                                
                                // Check if it matches a stored record
                                if (idStr != null) {
                                    try {
                                        UUID npcUUID = UUID.fromString(idStr);
                                        DummyRecord record = storage.get(npcUUID);
                                        if (record != null && record.world().equals(worldName) &&
                                            record.chunkX() == chunkX && record.chunkZ() == chunkZ) {
                                            // This matches a stored record - only remove if it's not our tracked one
                                            shouldKeep = trackers.containsKey(npcUUID);
                                        }
                                    } catch (IllegalArgumentException ignored) {}
                                }
                                
                                // Remove unless it matches a tracked stored record
                                if (!shouldKeep) {
                                    npcsToRemove.add(npc);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Skip NPCs we can't inspect
                }
            }
            
            // Remove NPCs (second pass)
            for (Object npc : npcsToRemove) {
                try {
                    // Despawn first, then destroy
                    try {
                        java.lang.reflect.Method despawn = npc.getClass().getMethod("despawn");
                        despawn.invoke(npc);
                    } catch (Exception e) {
                        // May already be despawned
                    }
                    
                    // Destroy the Citizens NPC - this will remove the entity from the world
                    java.lang.reflect.Method destroy = npc.getClass().getMethod("destroy");
                    destroy.invoke(npc);
                    removed++;
                } catch (Exception e) {
                    if (Config.debugMode) {
                        plugin.getLogger().warning("Failed to remove duplicate NPC: " + e.getMessage());
                    }
                }
            }
            
            if (removed > 0) {
                plugin.getLogger().info("Removed " + removed + " duplicate Citizens NPC(s) after restoration");
            }
        } catch (Exception e) {
            if (Config.debugMode) {
                plugin.getLogger().warning("Error in post-restoration cleanup: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes old dummy NPCs that are no longer in storage or trackers.
     */
    private void cleanupOrphanedNPCs() {
        int removed = 0;
        
        // Scan for all entities that match our dummy pattern
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Check if this is a dummy NPC entity
                Byte isDummy = entity.getPersistentDataContainer().get(dummyKey, PersistentDataType.BYTE);
                // Entities without the marker, or without an id marker, are never touched here.
                if (isDummy == null || isDummy != 1) continue;
                
                // Check if this NPC's UUID is in our storage or trackers
                String entityIdStr = entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                if (entityIdStr == null) continue;
                
                try {
                    UUID entityUUID = UUID.fromString(entityIdStr);
                    
                    // If not in trackers and not in storage, it's an orphaned duplicate
                    if (!trackers.containsKey(entityUUID) && storage.get(entityUUID) == null) {
                        if (Config.debugMode) {
                            plugin.getLogger().info("Removing orphaned dummy entity: " + entityUUID + " at " + entity.getLocation());
                        }
                        
                        // Try to remove Citizens NPC if it's a Citizens NPC
                        if (NPCManager.isCitizensNPC(entity)) {
                            try {
                                NPCWrapper wrapper = wrapExistingCitizensNPC(entity);
                                wrapper.remove();
                            } catch (Exception e) {
                                // If wrapping fails, try to remove the entity directly
                                entity.remove();
                            }
                        } else {
                            entity.remove();
                        }
                        removed++;
                    }
                } catch (Exception ignored) {
                    // Invalid UUID in entity or removal failed, skip
                }
            }
        }
        
        if (removed > 0 && Config.debugMode) {
            plugin.getLogger().info("Cleaned up " + removed + " orphaned dummy NPC(s)");
        }
    }

    private boolean spawnRestoredNPC(DummyRecord record) {
        Location loc = record.toLocation();
        if (loc == null) {
            return false;
        }

        try {
            if (Config.debugMode) {
                plugin.getLogger().info("Restoring NPC " + record.uuid() + " with type: " + record.npcType());
            }

            // Lookup order: first an entity carrying this record's id, then a Citizens NPC standing
            // at the saved spot that carries no other dummy's id. Only if neither is found is a new
            // NPC created.
            Entity existingEntity = findEntityByDummyId(record.uuid());
            if (existingEntity == null) {
                existingEntity = findNearbyCitizensEntity(loc);
            }

            if (existingEntity != null) {
                // The markers are written before wrapping, so wrapExistingCitizensNPC reads this
                // record's id and owner from the entity.
                NPCManager.applyMarkers(existingEntity, record.uuid(), record.owner());
                NPCWrapper adoptedNpc = wrapExistingCitizensNPC(existingEntity, record.uuid(), record.owner());

                trackRestoredNPC(record.uuid(), existingEntity, adoptedNpc);
                // Any other Citizens NPC around the kept entity is removed so that only one
                // remains at the spot.
                cleanupNearbyCitizensDuplicates(loc, existingEntity);

                applyAppearanceSilently(record.uuid(), record.customName(), record.skinName());
                return true;
            }

            NPCWrapper npc = NPCManager.createNPC(
                    record.uuid(),
                    record.owner(),
                    loc,
                    record.customName(),
                    record.skinName()
            );

            Entity entity = npc.getEntity();
            if (entity == null) {
                // Without an entity the NPC cannot be marked or tracked. The exception lands in
                // the catch below and the restore counts as failed.
                throw new IllegalStateException("Citizens NPC spawned without a Bukkit entity");
            }

            NPCManager.applyMarkers(entity, record.uuid(), record.owner());
            trackRestoredNPC(record.uuid(), entity, npc);
            cleanupNearbyCitizensDuplicates(loc, entity);

            applyAppearanceSilently(record.uuid(), record.customName(), record.skinName());
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to restore NPC " + record.uuid() + ": " + e.getMessage());
            if (Config.debugMode) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private void trackRestoredNPC(UUID dummyId, Entity entity, NPCWrapper npc) {
        DummyTracker tracker = new DummyTracker(plugin, entity);
        tracker.setNPCWrapper(npc);
        trackers.put(dummyId, tracker);
    }

    private Entity findNearbyCitizensEntity(Location location) {
        // Uses a slightly larger vertical radius than horizontal
        for (Entity candidate : location.getWorld().getNearbyEntities(location, 0.75, 1.5, 0.75)) {
            if (NPCManager.isCitizensNPC(candidate) && !candidate.getPersistentDataContainer().has(idKey, PersistentDataType.STRING)) {
                return candidate;
            }
        }
        return null;
    }

    private Entity findEntityByDummyId(UUID dummyId) {
        for (World world : Bukkit.getWorlds()) {
            for (Entity candidate : world.getEntities()) {
                if (!NPCManager.isCitizensNPC(candidate)) continue;

                String storedId = candidate.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                if (storedId == null) continue;
                // The id match ignores case, the same as in removeDummyCompletely.
                if (!storedId.equalsIgnoreCase(dummyId.toString())) continue;

                return candidate;
            }
        }
        return null;
    }

    private void cleanupNearbyCitizensDuplicates(Location location, Entity keepEntity) {
        // This uses the same box as findNearbyCitizensEntity. Every Citizens NPC inside it except
        // keepEntity that carries keepEntity's dummy id is removed; other dummies and other NPCs
        // stay.
        String keepId = keepEntity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
        for (Entity candidate : location.getWorld().getNearbyEntities(location, 0.75, 1.5, 0.75)) {
            if (candidate.equals(keepEntity)) continue;
            if (!NPCManager.isCitizensNPC(candidate)) continue;
            if (!keepId.equalsIgnoreCase(candidate.getPersistentDataContainer().get(idKey, PersistentDataType.STRING))) continue;

            try {
                NPCWrapper wrapper = wrapExistingCitizensNPC(candidate);
                wrapper.remove();
            } catch (Exception ignored) {
                // If the entity cannot be wrapped, for example because the registry has no NPC for
                // it, the entity is removed directly.
                candidate.remove();
            }
        }
    }

    private NPCWrapper wrapExistingCitizensNPC(Entity entity) throws Exception {
        return wrapExistingCitizensNPC(entity, null, null);
    }

    private NPCWrapper wrapExistingCitizensNPC(Entity entity, UUID fallbackId, UUID fallbackOwner) throws Exception {
        Class<?> citizensAPIClass = Class.forName("net.citizensnpcs.api.CitizensAPI");
        java.lang.reflect.Method getNPCRegistry = citizensAPIClass.getMethod("getNPCRegistry");
        Object registry = getNPCRegistry.invoke(null);

        java.lang.reflect.Method getNPC = registry.getClass().getMethod("getNPC", Entity.class);
        Object npc = getNPC.invoke(registry, entity);
        // This throws when the registry has no NPC for the entity, so callers must be ready for
        // the exception.
        if (npc == null) {
            throw new Exception("No Citizens NPC found for entity");
        }

        String idStr = entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
        String ownerStr = entity.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);

        // An id marker on the entity wins over fallbackId. An unparsable marker falls back to it,
        // and with no fallback a random id is used.
        UUID npcId = fallbackId != null ? fallbackId : UUID.randomUUID();
        if (idStr != null) {
            try {
                npcId = UUID.fromString(idStr);
            } catch (IllegalArgumentException ignored) {}
        }

        // The owner may stay null when neither the marker nor the fallback supplies one.
        UUID ownerId = fallbackOwner;
        if (ownerStr != null) {
            try {
                ownerId = UUID.fromString(ownerStr);
            } catch (IllegalArgumentException ignored) {}
        }

        CitizensNPCWrapper wrapper = new CitizensNPCWrapper(npc, npcId, ownerId);
        // Every wrapped NPC is re-configured as static, whether it is adopted or merely about to
        // be removed.
        wrapper.configureStatic();
        return wrapper;
    }

    public DummyStorage getStorage() {
        return storage;
    }
}
