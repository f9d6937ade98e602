/*
 * Wraps a Citizens NPC behind the NPCWrapper interface, reaching every Citizens type and method
 * through reflection with no compile-time reference to them. Where a method may be missing, the
 * code tries alternative signatures or skips the step. The second constructor creates, names,
 * skins and spawns a player NPC, turns off Citizens persistence and behaviour traits, tags the
 * spawned entity's persistent data with dummy, owner and id keys, and finishes with
 * configureStatic. The first constructor only wraps an existing NPC object. Afterwards getEntity
 * supplies the Bukkit entity, cached while valid, to the equipment, nametag, skin and
 * static-configuration methods, and a skin change schedules three delayed passes that re-apply
 * markers and static settings.
 */
package com.fennovo.playerDummies.npc;

import com.fennovo.playerDummies.Config;
import com.fennovo.playerDummies.PlayerDummies;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/**
 * Each call resolves through getMethod on npc's runtime class, so only public methods are found. A
 * missing method raises NoSuchMethodException, and an exception thrown by the called method
 * arrives wrapped as InvocationTargetException; the surrounding catch handles both.
 */
public class CitizensNPCWrapper implements NPCWrapper {
    /**
     * Held as a plain Object and accessed only by reflection. It can be null only when the first
     * constructor is given null; remove, isValid, setCustomName, setEquipment and setSkin test for
     * that before use.
     */
    private final Object npc; // NPC instance
    private final UUID id;
    private final UUID owner;
    /**
     * Last entity seen by the constructor or getEntity. It is reused only while the NPC is spawned
     * and the entity still reports valid; otherwise getEntity replaces it with a fresh lookup.
     */
    private Entity cachedEntity;

    /**
     * Wraps an NPC that already exists. Nothing is spawned, configured or tagged here, and
     * cachedEntity starts null, so the first getEntity call does the lookup.
     */
    public CitizensNPCWrapper(Object npc, UUID id, UUID owner) {
        this.npc = npc;
        this.id = id;
        this.owner = owner;
    }

    /**
     * Throws if the Citizens API class or the required registry, createNPC, spawn or setProtected
     * methods are missing, if spawn returns false, or if no Bukkit entity can be read after
     * spawning. Optional steps fail silently, or log only in debug mode.
     */
    public CitizensNPCWrapper(UUID id, UUID owner, Location location, String name, String skinName) throws Exception {
        this.id = id;
        this.owner = owner;
        
        // Use reflection to create Citizens NPC
        java.lang.Class<?> citizensAPIClass = java.lang.Class.forName("net.citizensnpcs.api.CitizensAPI");
        // getNPCRegistry is static, so it is invoked with a null target.
        java.lang.reflect.Method getNPCRegistry = citizensAPIClass.getMethod("getNPCRegistry");
        Object registry = getNPCRegistry.invoke(null);

        // Create NPC
        java.lang.reflect.Method createNPC = registry.getClass().getMethod("createNPC", EntityType.class, String.class);
        // createNPC is found on the registry's runtime class by the parameter types (EntityType,
        // String). The raw name, '&' codes included, goes in here; the translated form is applied
        // by setName next.
        npc = createNPC.invoke(registry, EntityType.PLAYER, name);
        
        // Set custom name
        try {
            java.lang.reflect.Method setName = npc.getClass().getMethod("setName", String.class);
            // Translates '&' colour codes, so "&cBob" becomes a red "Bob". The name is set again
            // after spawning.
            setName.invoke(npc, ChatColor.translateAlternateColorCodes('&', name));
        } catch (Exception e) {
        }
        
        // Apply skin if specified
        if (skinName != null && !skinName.isEmpty()) {
            // Only ClassNotFoundException is caught at this level. A missing getOrAddTrait, or an
            // exception thrown by a skin method, propagates out of the constructor.
            try {
                java.lang.Class<?> skinTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.SkinTrait");
                java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
                Object skinTrait = getOrAddTrait.invoke(npc, skinTraitClass);
                // Preferred signature: setSkinName(String, boolean)
                boolean skinSet = false;
                // The three setters are tried in this order, and the first that exists wins. Only
                // NoSuchMethodException moves on to the next one, so an error thrown inside an
                // existing method is not retried with another signature.
                try {
                    java.lang.reflect.Method setSkinName = skinTraitClass.getMethod("setSkinName", String.class, boolean.class);
                    setSkinName.invoke(skinTrait, skinName, true);
                    skinSet = true;
                    if (Config.debugMode) System.out.println("[PlayerDummies] Applied skin via setSkinName(name, persistent)");
                } catch (NoSuchMethodException nsm) {
                    // fallthrough
                }
                if (!skinSet) {
                    // Fallback: setSkinName(String)
                    try {
                        java.lang.reflect.Method setSkinName = skinTraitClass.getMethod("setSkinName", String.class);
                        setSkinName.invoke(skinTrait, skinName);
                        skinSet = true;
                        if (Config.debugMode) System.out.println("[PlayerDummies] Applied skin via setSkinName(name)");
                    } catch (NoSuchMethodException nsm) {
                        // fallthrough
                    }
                }
                if (!skinSet) {
                    try {
                        java.lang.reflect.Method fetchAndSet = skinTraitClass.getMethod("fetchAndSet", String.class, boolean.class);
                        fetchAndSet.invoke(skinTrait, skinName, true);
                        skinSet = true;
                        if (Config.debugMode) System.out.println("[PlayerDummies] Applied skin via fetchAndSet");
                    } catch (NoSuchMethodException nsm) {
                        // fallthrough
                    }
                }
                // setSkinPersistent is attempted only after one setter succeeded, and its absence
                // is ignored.
                if (skinSet) {
                    // Mark the skin as persistent if supported
                    try {
                        java.lang.reflect.Method setSkinPersistent = skinTraitClass.getMethod("setSkinPersistent", String.class);
                        setSkinPersistent.invoke(skinTrait, skinName);
                    } catch (NoSuchMethodException ignored) {}
                } else if (Config.debugMode) {
                    System.out.println("[PlayerDummies] Warning: Could not apply skin - no compatible methods found");
                }
            } catch (ClassNotFoundException e) {
            }
        }

        // Asks Citizens not to persist this NPC, and does so before spawning. Any failure here is
        // only logged, and only in debug mode; construction continues.
        try {
            java.lang.reflect.Method data = npc.getClass().getMethod("data");
            Object npcData = data.invoke(npc);
            java.lang.reflect.Method setPersistent = npcData.getClass().getMethod("setPersistent", boolean.class);
            setPersistent.invoke(npcData, false);
            
            if (Config.debugMode) {
                System.out.println("[PlayerDummies] Disabled Citizens persistence for NPC " + id);
            }
        } catch (Exception e) {
            if (Config.debugMode) {
                System.out.println("[PlayerDummies] Warning: Could not disable Citizens persistence: " + e.getMessage());
            }
        }

        // Spawn the NPC
        java.lang.reflect.Method spawn = npc.getClass().getMethod("spawn", Location.class);
        // A false return destroys the NPC just created and aborts construction.
        boolean spawned = (boolean) spawn.invoke(npc, location);
        if (!spawned) {
            npc.getClass().getMethod("destroy").invoke(npc);
            throw new Exception("Failed to spawn Citizens NPC");
        }
        
        // This call is not wrapped in its own try, unlike its neighbours. A missing setProtected
        // therefore aborts the constructor after the NPC has already spawned.
        java.lang.reflect.Method setProtected = npc.getClass().getMethod("setProtected", boolean.class);
        setProtected.invoke(npc, false);
        
        try {
            // Each optional setting below sits in its own try, so one absent method or trait does
            // not skip the rest.
            java.lang.reflect.Method setUseMinecraftAI = npc.getClass().getMethod("setUseMinecraftAI", boolean.class);
            setUseMinecraftAI.invoke(npc, false);
        } catch (Exception e) {
        }
        
        try {
            java.lang.reflect.Method setAlwaysUseNameHologram = npc.getClass().getMethod("setAlwaysUseNameHologram", boolean.class);
            setAlwaysUseNameHologram.invoke(npc, false);
        } catch (Exception e) {
        }
        
        // Apply name immediately after spawn
        try {
            java.lang.reflect.Method setName = npc.getClass().getMethod("setName", String.class);
            setName.invoke(npc, ChatColor.translateAlternateColorCodes('&', name));
        } catch (Exception e) {
        }
        
        // Update the NPC
        try {
            java.lang.reflect.Method update = npc.getClass().getMethod("update");
            update.invoke(npc);
        } catch (Exception e) {
        }

        try {
            // Gravity, LookClose, Controllable, Invulnerable and Knockback are each fetched or
            // added and then disabled. configureStatic repeats this same sequence later, so a
            // change to one list should be mirrored in the other.
            java.lang.Class<?> gravityTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.Gravity");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object gravityTrait = getOrAddTrait.invoke(npc, gravityTraitClass);
            java.lang.reflect.Method setGravityEnabled = gravityTraitClass.getMethod("setEnabled", boolean.class);
            setGravityEnabled.invoke(gravityTrait, false);
        } catch (Exception e) {
        }

        try {
            java.lang.Class<?> lookCloseClass = java.lang.Class.forName("net.citizensnpcs.trait.LookClose");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object lookCloseTrait = getOrAddTrait.invoke(npc, lookCloseClass);
            java.lang.reflect.Method setEnabled = lookCloseClass.getMethod("setEnabled", boolean.class);
            setEnabled.invoke(lookCloseTrait, false);
        } catch (Exception e) {
        }
        
        try {
            java.lang.Class<?> controllableClass = java.lang.Class.forName("net.citizensnpcs.trait.Controllable");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object controllableTrait = getOrAddTrait.invoke(npc, controllableClass);
            java.lang.reflect.Method setEnabled = controllableClass.getMethod("setEnabled", boolean.class);
            setEnabled.invoke(controllableTrait, false);
        } catch (Exception e) {
        }

        try {
            java.lang.Class<?> invulnerableTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.Invulnerable");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object invulnerableTrait = getOrAddTrait.invoke(npc, invulnerableTraitClass);
            java.lang.reflect.Method setEnabled = invulnerableTraitClass.getMethod("setEnabled", boolean.class);
            setEnabled.invoke(invulnerableTrait, false);
        } catch (Exception e) {
        }

        try {
            java.lang.Class<?> knockbackTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.Knockback");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object knockbackTrait = getOrAddTrait.invoke(npc, knockbackTraitClass);
            java.lang.reflect.Method setEnabled = knockbackTraitClass.getMethod("setEnabled", boolean.class);
            setEnabled.invoke(knockbackTrait, false);
        } catch (Exception e) {
        }

        try {
            // Clears the default goal controller when one exists, leaving the NPC with no queued
            // goals. A missing method or a null controller is ignored.
            java.lang.reflect.Method getDefaultGoalController = npc.getClass().getMethod("getDefaultGoalController");
            Object goalController = getDefaultGoalController.invoke(npc);
            if (goalController != null) {
                try {
                    java.lang.reflect.Method clear = goalController.getClass().getMethod("clear");
                    clear.invoke(goalController);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}

        // Add the PlayerlistTracker trait
        try {
            // The trait is only fetched or added; no setting on it is changed.
            java.lang.Class<?> nameTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.versioned.PlayerlistTracker");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            getOrAddTrait.invoke(npc, nameTraitClass);
        } catch (Exception e) {
        }

        // Entity lookup must come after spawn. Its absence is fatal below.
        Entity spawnedEntity = null;
        try {
            java.lang.reflect.Method getEntity = npc.getClass().getMethod("getEntity");
            Object entityObj = getEntity.invoke(npc);
            // Only a Bukkit Entity result is accepted. A null or any other type leaves
            // spawnedEntity null, and the exception below is thrown.
            if (entityObj instanceof Entity entity) {
                spawnedEntity = entity;
                this.cachedEntity = spawnedEntity;
                // Mark the entity as a dummy
                NamespacedKey dummyKey = new NamespacedKey(PlayerDummies.getPlugin(), "dummy");
                NamespacedKey ownerKey = new NamespacedKey(PlayerDummies.getPlugin(), "owner");
                NamespacedKey idKey = new NamespacedKey(PlayerDummies.getPlugin(), "id");
                spawnedEntity.getPersistentDataContainer().set(dummyKey, PersistentDataType.BYTE, (byte)1);
                if (owner != null) {
                    spawnedEntity.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, owner.toString());
                }
                spawnedEntity.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());

                // Make the entity a static, damageable body
                if (spawnedEntity instanceof org.bukkit.entity.LivingEntity le) {
                    // Zero no-damage ticks let back-to-back hits all register. Disabling AI and
                    // gravity and zeroing velocity keep the body in place, and
                    // setRemoveWhenFarAway(false) stops distance-based removal. configureStatic
                    // sets the same values again at the end of construction.
                    le.setNoDamageTicks(0);
                    le.setMaximumNoDamageTicks(0);
                    le.setInvulnerable(false);
                    le.setRemoveWhenFarAway(false);
                    le.setCollidable(true);
                    le.setGravity(false);
                    le.setAI(false);
                    le.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
                }

                if (spawnedEntity instanceof Player playerEntity) {
                    // Clears and hides the Bukkit custom-name label on the Player entity. This is
                    // separate from the NPC name given through setName.
                    playerEntity.setCustomNameVisible(false);
                    playerEntity.setCustomName(null); // Ensure no custom name for labels
                }
            }
        } catch (Exception e) {
            // Errors during lookup or tagging are swallowed here. If one occurs after
            // spawnedEntity was assigned, construction continues with only part of the tags
            // written.
            if (Config.debugMode) e.printStackTrace();
        }

        if (spawnedEntity == null) {
            throw new Exception("Failed to get Citizens NPC entity after spawn");
        }

        // Runs through getEntity, which now finds the cached entity, and applies the static
        // settings once more.
        configureStatic();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public Location getLocation() {
        try {
            // Use the stored Citizens location instead of the entity location
            java.lang.reflect.Method getStoredLocation = npc.getClass().getMethod("getStoredLocation");
            return (Location) getStoredLocation.invoke(npc);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean teleport(Location location) {
        // A despawned NPC is never teleported. The method returns the boolean from Citizens' own
        // teleport, or false on any reflection error.
        if (!isValid()) return false;
        try {
            java.lang.reflect.Method teleport = npc.getClass().getMethod("teleport", Location.class, PlayerTeleportEvent.TeleportCause.class);
            return (boolean) teleport.invoke(npc, location, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void remove() {
        if (npc != null) {
            // Despawn, destroy and deregister are tried in that order. A missing method in one
            // step only skips that step, but an exception thrown by despawn or destroy jumps to
            // the outer catch and skips every later step.
            try {
                // First despawn
                try {
                    java.lang.reflect.Method despawn = npc.getClass().getMethod("despawn");
                    despawn.invoke(npc);
                } catch (NoSuchMethodException ignored) {}
                // Then fully destroy
                try {
                    java.lang.reflect.Method destroy = npc.getClass().getMethod("destroy");
                    destroy.invoke(npc);
                } catch (NoSuchMethodException ignored) {}
                // Attempt deregister from the registry
                try {
                    java.lang.Class<?> citizensAPIClass = java.lang.Class.forName("net.citizensnpcs.api.CitizensAPI");
                    java.lang.reflect.Method getNPCRegistry = citizensAPIClass.getMethod("getNPCRegistry");
                    // Static accessor, so it is invoked with a null target as in the constructor.
                    Object registry = getNPCRegistry.invoke(null);
                    // Try deregister(NPC) using the NPC's first interface
                    try {
                        // Looks up deregister by the first interface the NPC's runtime class
                        // implements. If the class has none, the index error is swallowed by the
                        // catch around the registry lookup.
                        java.lang.reflect.Method deregister = registry.getClass().getMethod("deregister", npc.getClass().getInterfaces()[0]);
                        deregister.invoke(registry, npc);
                    } catch (NoSuchMethodException ns) {
                        // Fallback: try passing getId()
                        try {
                            // Looks up deregister by the exact runtime class of getId's result,
                            // which for a boxed number is its wrapper class. A null id throws
                            // inside this try and is ignored.
                            java.lang.reflect.Method getId = npc.getClass().getMethod("getId");
                            Object nid = getId.invoke(npc);
                            java.lang.reflect.Method deregById = registry.getClass().getMethod("deregister", nid.getClass());
                            deregById.invoke(registry, nid);
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) { }
            } catch (Exception e) {
                if (Config.debugMode) e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isValid() {
        // Valid means spawned according to Citizens, not merely existing; any reflection failure
        // counts as invalid. teleport depends on this result, and so does the update step in
        // setSkin.
        if (npc == null) return false;
        try {
            java.lang.reflect.Method isSpawned = npc.getClass().getMethod("isSpawned");
            return (boolean) isSpawned.invoke(npc);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setCustomName(String name) {
        if (npc != null) {
            try {
                // Passes name through unchanged, with no '&' translation, unlike the constructor.
                // Then it re-applies the player-style nametag, which also calls update.
                java.lang.reflect.Method setName = npc.getClass().getMethod("setName", String.class);
                setName.invoke(npc, name);
            } catch (Exception e) {
            }
            applyPlayerStyleNametag();
        }
    }

    @Override
    public Entity getEntity() {
        // Spawn state is checked first, so a cached entity is never returned for a despawned NPC.
        // A still-valid cache skips the lookup; otherwise the fresh entity replaces the cache. A
        // null npc, like any other failure, ends in null through the catch.
        try {
            java.lang.reflect.Method isSpawned = npc.getClass().getMethod("isSpawned");
            if (!(boolean) isSpawned.invoke(npc)) {
                return null;
            }

            if (cachedEntity != null && cachedEntity.isValid()) {
                return cachedEntity;
            }

            java.lang.reflect.Method getEntity = npc.getClass().getMethod("getEntity");
            Object entityObj = getEntity.invoke(npc);
            if (!(entityObj instanceof Entity entity)) return null;
            cachedEntity = entity;
            return cachedEntity;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setEquipment(EquipmentSlot slot, ItemStack item) {
        if (npc == null) return;
        // A live entity is required even though the trait is set on the NPC itself, so nothing is
        // stored while the NPC is despawned.
        Entity entity = getEntity();
        if (entity == null) return;

        // The trait is written first, and the Player inventory is then set directly as well, so
        // both hold the item. If the trait write fails, the direct inventory write still happens.
        boolean traitApplied = applyEquipmentTrait(slot, item);

        // Also try direct API for immediate feedback
        if (entity instanceof Player player) {
            PlayerInventory inv = player.getInventory();
            switch (slot) {
                case HELMET -> inv.setHelmet(item);
                case CHESTPLATE -> inv.setChestplate(item);
                case LEGGINGS -> inv.setLeggings(item);
                case BOOTS -> inv.setBoots(item);
                case HAND -> inv.setItemInMainHand(item);
                case OFF_HAND -> inv.setItemInOffHand(item);
            }
        }

        // Hiding and re-showing the dummy makes nearby clients be sent the player entity again,
        // carrying its current equipment.
        refreshVisibility(entity);

        // update runs only when the trait write succeeded.
        if (traitApplied) {
            try {
                java.lang.reflect.Method update = npc.getClass().getMethod("update");
                update.invoke(npc);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public ItemStack getEquipment(EquipmentSlot slot) {
        // Reads only the live Player inventory, never the trait. It returns null when the NPC is
        // despawned or the entity is not a Player.
        Entity entity = getEntity();
        if (entity instanceof Player player) {
            PlayerInventory inv = player.getInventory();
            return switch (slot) {
                case HELMET -> inv.getHelmet();
                case CHESTPLATE -> inv.getChestplate();
                case LEGGINGS -> inv.getLeggings();
                case BOOTS -> inv.getBoots();
                case HAND -> inv.getItemInMainHand();
                case OFF_HAND -> inv.getItemInOffHand();
            };
        }
        return null;
    }

    @Override
    public void configureStatic() {
        // Every setter here writes a fixed value, so repeated calls give the same state; it runs
        // at the end of construction and in each skin-change pass. Without a LivingEntity the
        // entity settings are skipped, but the NPC flags and traits are still applied, each in its
        // own try.
        Entity entity = getEntity();
        if (entity instanceof org.bukkit.entity.LivingEntity le) {
            le.setNoDamageTicks(0);
            le.setMaximumNoDamageTicks(0);
            le.setInvulnerable(false);
            le.setRemoveWhenFarAway(false);
            le.setCollidable(true);
            le.setGravity(false);
            le.setAI(false);
            le.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        }
        try {
            java.lang.reflect.Method setProtected = npc.getClass().getMethod("setProtected", boolean.class);
            setProtected.invoke(npc, false);
        } catch (Exception ignored) {}
        try {
            java.lang.reflect.Method setUseMinecraftAI = npc.getClass().getMethod("setUseMinecraftAI", boolean.class);
            setUseMinecraftAI.invoke(npc, false);
        } catch (Exception ignored) {}
        try {
            java.lang.Class<?> gravityTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.Gravity");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object gravityTrait = getOrAddTrait.invoke(npc, gravityTraitClass);
            java.lang.reflect.Method setGravityEnabled = gravityTraitClass.getMethod("setEnabled", boolean.class);
            setGravityEnabled.invoke(gravityTrait, false);
        } catch (Exception ignored) {}
        try {
            java.lang.Class<?> lookCloseClass = java.lang.Class.forName("net.citizensnpcs.trait.LookClose");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object lookCloseTrait = getOrAddTrait.invoke(npc, lookCloseClass);
            java.lang.reflect.Method setEnabled = lookCloseClass.getMethod("setEnabled", boolean.class);
            setEnabled.invoke(lookCloseTrait, false);
        } catch (Exception ignored) {}
        try {
            java.lang.Class<?> controllableClass = java.lang.Class.forName("net.citizensnpcs.trait.Controllable");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object controllableTrait = getOrAddTrait.invoke(npc, controllableClass);
            java.lang.reflect.Method setEnabled = controllableClass.getMethod("setEnabled", boolean.class);
            setEnabled.invoke(controllableTrait, false);
        } catch (Exception ignored) {}
        try {
            java.lang.Class<?> invulnerableTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.Invulnerable");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object invulnerableTrait = getOrAddTrait.invoke(npc, invulnerableTraitClass);
            java.lang.reflect.Method setEnabled = invulnerableTraitClass.getMethod("setEnabled", boolean.class);
            setEnabled.invoke(invulnerableTrait, false);
        } catch (Exception ignored) {}
        try {
            java.lang.Class<?> knockbackTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.Knockback");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object knockbackTrait = getOrAddTrait.invoke(npc, knockbackTraitClass);
            java.lang.reflect.Method setEnabled = knockbackTraitClass.getMethod("setEnabled", boolean.class);
            setEnabled.invoke(knockbackTrait, false);
        } catch (Exception ignored) {}
        try {
            java.lang.reflect.Method getDefaultGoalController = npc.getClass().getMethod("getDefaultGoalController");
            Object goalController = getDefaultGoalController.invoke(npc);
            if (goalController != null) {
                try {
                    java.lang.reflect.Method clear = goalController.getClass().getMethod("clear");
                    clear.invoke(goalController);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    private void refreshVisibility(Entity entity) {
        // For each player in the dummy's world who can currently see it, hides it now and
        // schedules showing it again 2 ticks later. The scheduled task is created per viewer, and
        // non-Player entities are left untouched.
        if (entity instanceof Player player) {
            for (Player nearby : player.getWorld().getPlayers()) {
                if (nearby.canSee(player)) {
                    nearby.hidePlayer(PlayerDummies.getPlugin(), player);
                    Bukkit.getScheduler().runTaskLater(PlayerDummies.getPlugin(), () -> {
                        nearby.showPlayer(PlayerDummies.getPlugin(), player);
                    }, 2L);
                }
            }
        }
    }

    /**
     * Returns true once a trait set call has run. It returns false when neither Equipment class
     * loads, or when getOrAddTrait or every usable set method fails, in which case only the direct
     * inventory write in setEquipment takes effect.
     */
    private boolean applyEquipmentTrait(EquipmentSlot slot, ItemStack item) {
        try {
            // Try different possible class locations for the Equipment trait
            Class<?> equipmentTraitClass;
            try {
                equipmentTraitClass = Class.forName("net.citizensnpcs.trait.Equipment");
            } catch (ClassNotFoundException e1) {
                equipmentTraitClass = Class.forName("net.citizensnpcs.api.trait.trait.Equipment");
            }
            
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object equipmentTrait = getOrAddTrait.invoke(npc, equipmentTraitClass);
            
            // Try to get the EquipmentSlot enum from Equipment trait
            Class<?> slotEnum = null;
            // Takes the first declared enum whose simple name contains "Slot", a test that also
            // covers "EquipmentSlot". If several match, the order getDeclaredClasses returns
            // decides which is used.
            for (Class<?> inner : equipmentTraitClass.getDeclaredClasses()) {
                if (inner.isEnum()) {
                    String name = inner.getSimpleName();
                    if (name.contains("EquipmentSlot") || name.contains("Slot")) {
                        slotEnum = inner;
                        break;
                    }
                }
            }
            
            if (slotEnum != null) {
                Object slotValue = null;
                String enumName = switch (slot) {
                    case HELMET -> "HELMET";
                    case CHESTPLATE -> "CHESTPLATE";
                    case LEGGINGS -> "LEGGINGS";
                    case BOOTS -> "BOOTS";
                    case HAND -> "HAND";
                    case OFF_HAND -> "OFF_HAND";
                };
                // Maps by constant name, for example HAND to "HAND". For OFF_HAND, an enum
                // spelling it "OFFHAND" is also accepted. Any other missing name leaves slotValue
                // null and falls through to the int-indexed setter.
                try { 
                    slotValue = Enum.valueOf((Class) slotEnum, enumName); 
                } catch (IllegalArgumentException e) {
                    if (slot == EquipmentSlot.OFF_HAND) {
                        try { 
                            slotValue = Enum.valueOf((Class) slotEnum, "OFFHAND"); 
                        } catch (IllegalArgumentException ignored) { }
                    }
                }
                if (slotValue != null) {
                    java.lang.reflect.Method setMethod = equipmentTraitClass.getMethod("set", 
                            slotEnum, ItemStack.class);
                    setMethod.invoke(equipmentTrait, slotValue, item);
                    return true;
                }
            }
            
            // Fallback: try method with integer slot index
            java.lang.reflect.Method setMethod = equipmentTraitClass.getMethod("set", int.class, ItemStack.class);
            switch (slot) {
                case HELMET -> {
                    setMethod.invoke(equipmentTrait, 0, item);
                    return true;
                }
                case CHESTPLATE -> {
                    setMethod.invoke(equipmentTrait, 1, item);
                    return true;
                }
                case LEGGINGS -> {
                    setMethod.invoke(equipmentTrait, 2, item);
                    return true;
                }
                case BOOTS -> {
                    setMethod.invoke(equipmentTrait, 3, item);
                    return true;
                }
                case HAND -> {
                    setMethod.invoke(equipmentTrait, 4, item);
                    return true;
                }
                case OFF_HAND -> {
                    setMethod.invoke(equipmentTrait, 5, item);
                    return true;
                }
            }
            return true;
        } catch (Exception e) {
            // Equipment trait not available, this is OK - direct API will be used instead
            if (Config.debugMode) {
                System.out.println("[PlayerDummies] Equipment trait not available (this is normal): " + e.getMessage());
            }
            return false;
        }
    }

    @Override
    public String getSkinName() {
        // Uses getOrAddTrait, so reading the skin adds a SkinTrait when the NPC had none. It
        // returns null on any failure, including a null npc.
        try {
            java.lang.Class<?> skinTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.SkinTrait");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object skinTrait = getOrAddTrait.invoke(npc, skinTraitClass);
            java.lang.reflect.Method getSkinName = skinTraitClass.getMethod("getSkinName");
            return (String) getSkinName.invoke(skinTrait);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setSkin(String skinName) {
        if (npc == null) return;
        
        // Differs from the constructor: the attempts are nested catches, and the third fallback is
        // setSkin(String) rather than fetchAndSet. As there, only a missing method moves on to the
        // next attempt.
        try {
            java.lang.Class<?> skinTraitClass = java.lang.Class.forName("net.citizensnpcs.trait.SkinTrait");
            java.lang.reflect.Method getOrAddTrait = npc.getClass().getMethod("getOrAddTrait", java.lang.Class.class);
            Object skinTrait = getOrAddTrait.invoke(npc, skinTraitClass);
            
            // Try common Citizens SkinTrait APIs
            boolean skinSet = false;
            try {
                java.lang.reflect.Method setSkinName = skinTraitClass.getMethod("setSkinName", String.class, boolean.class);
                setSkinName.invoke(skinTrait, skinName, true);
                skinSet = true;
            } catch (NoSuchMethodException ns0) {
                try {
                    java.lang.reflect.Method setSkinName = skinTraitClass.getMethod("setSkinName", String.class);
                    setSkinName.invoke(skinTrait, skinName);
                    skinSet = true;
                } catch (NoSuchMethodException ns) {
                    try {
                        java.lang.reflect.Method setSkin = skinTraitClass.getMethod("setSkin", String.class);
                        setSkin.invoke(skinTrait, skinName);
                        skinSet = true;
                    } catch (NoSuchMethodException ignored) {
                        // skin API unavailable in this Citizens version
                    }
                }
            }

            if (skinSet) {
                // Persist skin by marking setSkinPersistent(String) if available
                try {
                    java.lang.reflect.Method setSkinPersistent = skinTraitClass.getMethod("setSkinPersistent", String.class);
                    setSkinPersistent.invoke(skinTrait, skinName);
                } catch (NoSuchMethodException ignored) {}
            }

            // The update and the re-marking happen only while the NPC is spawned. A skin set on a
            // despawned NPC stays on the trait without either step.
            if (skinSet && isValid()) {
                try {
                    java.lang.reflect.Method update = npc.getClass().getMethod("update");
                    update.invoke(npc);
                } catch (Exception ignored) {}
                // Re-apply marker & properties after the skin change
                reapplyDummyStateAfterSkinChange();
            }
        } catch (Exception e) {
            if (Config.debugMode) {
                e.printStackTrace();
            }
        }
    }

    private void reapplyDummyStateAfterSkinChange() {
        // Schedules the same pass at 0, 5 and 20 ticks. Each pass fetches the entity anew through
        // getEntity, so a replacement entity also gets the markers and static settings; a pass
        // does nothing once no entity is available.
        java.util.function.Consumer<Long> pass = delay -> {
            Bukkit.getScheduler().runTaskLater(PlayerDummies.getPlugin(), () -> {
                Entity entity = getEntity();
                if (entity == null) return;
                // Re-apply markers
                NPCManager.applyMarkers(entity, id, owner);
                // Re-configure static properties
                configureStatic();
            }, delay);
        };
        pass.accept(0L);
        pass.accept(5L);
        pass.accept(20L);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // Turns off the name hologram and then applies the player-style nametag, which repeats
        // that hologram call before clearing the label and updating.
        try {
            java.lang.reflect.Method setAlwaysUseNameHologram = npc.getClass().getMethod("setAlwaysUseNameHologram", boolean.class);
            setAlwaysUseNameHologram.invoke(npc, false);
        } catch (Exception ignored) {}
        applyPlayerStyleNametag();
    }

    /**
     * Shared by setCustomName and setCustomNameVisible. Each step stands alone: a missing hologram
     * method, an absent entity or a failing update skips only its own step.
     */
    private void applyPlayerStyleNametag() {
        try {
            java.lang.reflect.Method setAlwaysUseNameHologram = npc.getClass().getMethod("setAlwaysUseNameHologram", boolean.class);
            setAlwaysUseNameHologram.invoke(npc, false);
        } catch (Exception ignored) {}
        Entity entity = getEntity();
        if (entity instanceof Player playerEntity) {
            playerEntity.setCustomName(null);
            playerEntity.setCustomNameVisible(false);
        }
        try {
            java.lang.reflect.Method update = npc.getClass().getMethod("update");
            update.invoke(npc);
        } catch (Exception ignored) {}
    }

    /**
     * Exposes the wrapped Citizens object for calls this wrapper does not cover. It returns the
     * same instance the wrapper holds.
     */
    public Object getNpc() {
        return npc;
    }
}
