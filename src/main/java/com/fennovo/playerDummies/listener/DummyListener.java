/*
 * Bukkit event listener for player dummies: it places them from an item, turns hits and arm swings
 * on them into recorded damage while zeroing the real damage, and runs two chest GUIs for editing
 * a dummy. Right-click handlers cancel interaction with dummy entities, and a sneaking main-hand
 * click opens the editor, whose buttons start chat prompts for name or skin, pick the dummy up, or
 * open the armor editor. Chat prompts are stored per player in pendingPrompts and consumed by
 * whichever chat event handles them first (Spigot, the older synchronous event, or Paper's
 * AsyncChatEvent found by reflection), then applied on the main thread. The armor editor tags the
 * dummy's current armor with a per-session id, so that on save, back or close it can tell which
 * pieces stayed, which were taken out and which were added. Ownership checks and optional
 * WorldGuard flags gate placing, damaging, editing and pickup.
 */
package com.fennovo.playerDummies.listener;

import com.fennovo.playerDummies.Config;
import com.fennovo.playerDummies.PlayerDummies;
import com.fennovo.playerDummies.dummy.DummyManager;
import com.fennovo.playerDummies.dummy.DummyTracker;
import com.fennovo.playerDummies.expansion.WorldGuardFlags;
import com.fennovo.playerDummies.npc.NPCWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class DummyListener implements Listener {

    /**
     * Fallback titles used when the configured editor title messages are empty; see getEditorTitle
     * and getArmorEditorTitle.
     */
    private static final String DEFAULT_EDITOR_TITLE = ChatColor.DARK_GRAY + "Dummy Manager";
    private static final String DEFAULT_ARMOR_EDITOR_TITLE = ChatColor.DARK_GRAY + "Armor Editor";
    /**
     * Main editor layout in a 27-slot, three-row chest: rename, skin and pickup sit in the middle
     * row (11, 13, 15), the armor editor button at bottom centre (22) and back at bottom right
     * (26). Raw slot numbers from click events are compared directly against these, which works
     * because the editor is the top inventory and starts at raw slot 0.
     */
    private static final int GUI_SIZE = 27;
    private static final int SLOT_RENAME = 11;
    private static final int SLOT_SKIN = 13;
    private static final int SLOT_PICKUP = 15;
    private static final int SLOT_ARMOR_EDITOR = 22;
    private static final int SLOT_GUI_BACK = 26;

    /**
     * Armor editor layout: four editable armor slots in the middle row (10, 12, 14, 16), save at
     * 22 and back at the last slot, ARMOR_GUI_SIZE - 1 = 26. SLOT_ARMOR_SAVE shares 22 with
     * SLOT_ARMOR_EDITOR, which does not clash because the two GUIs are told apart by holder type
     * before any slot is compared.
     */
    private static final int ARMOR_GUI_SIZE = 27;
    private static final int SLOT_HELMET = 10;
    private static final int SLOT_CHESTPLATE = 12;
    private static final int SLOT_LEGGINGS = 14;
    private static final int SLOT_BOOTS = 16;
    private static final int SLOT_ARMOR_SAVE = 22;
    /**
     * Persistent data keys under the plugin namespace: the first marks placeholder panes, the
     * other two mark a dummy's original armor pieces with the editor session that copied them.
     */
    private static final String ARMOR_PLACEHOLDER_KEY = "armor_editor_placeholder";
    private static final String ARMOR_EDITOR_ORIGINAL_KEY = "armor_editor_original";
    private static final String ARMOR_EDITOR_SESSION_KEY = "armor_editor_session";

    private final PlayerDummies plugin;
    private final DummyManager dummyManager;
    /**
     * Keyed by "playerUUID:dummyUUID"; holds the time of the last swing-registered hit, used to
     * ignore a repeat swing on the same dummy within 250 ms.
     */
    private final ConcurrentMap<String, Long> lastSwingRecord = new ConcurrentHashMap<>();
    /**
     * Time of each player's last recorded hit, from either onDamage or onPlayerSwing;
     * onPlayerSwing skips swings within 100 ms of it so one click is not counted twice.
     */
    private final ConcurrentMap<UUID, Long> lastAttackTime = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Long> lastDummyRemoval = new ConcurrentHashMap<>();
    /**
     * Which dummy each player's open editor refers to; set when the editor opens or is clicked and
     * cleared when it closes.
     */
    private final ConcurrentMap<UUID, UUID> activeGuiDummy = new ConcurrentHashMap<>();
    /**
     * At most one pending chat prompt per player; a newer rename or skin click replaces the
     * earlier one, and the next handled chat message consumes it.
     */
    private final ConcurrentMap<UUID, PendingPrompt> pendingPrompts = new ConcurrentHashMap<>();
    /**
     * Marks a player whose armor editor is being closed by the code itself after save or back,
     * holding that dummy's id, so onGuiClose does not run the unsaved-close handling a second
     * time.
     */
    private final ConcurrentMap<UUID, UUID> armorGuiSkipClose = new ConcurrentHashMap<>();

    private enum PromptType {
        RENAME,
        SKIN
    }

    private record PendingPrompt(UUID dummyId, PromptType type) {
    }

    /**
     * Holder used only as a tag: onGuiClick and onGuiClose recognise the main editor by this type
     * and read the dummy id from it, so getInventory is never needed here and returns null.
     */
    private record DummyGuiHolder(UUID dummyId) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Snapshot taken when the armor editor opens: clones of the dummy's four armor pieces, each
     * tagged with sessionId, so later code can tell an original piece still in its slot from one
     * added by the player.
     */
    private record ArmorEditorSession(
            UUID sessionId,
            ItemStack helmet,
            ItemStack chestplate,
            ItemStack leggings,
            ItemStack boots
    ) {
        /**
         * Maps an armor editor slot to the piece the dummy wore when the session began; other
         * slots and empty originals give null.
         */
        private ItemStack getOriginalItem(int slot) {
            return switch (slot) {
                case SLOT_HELMET -> helmet;
                case SLOT_CHESTPLATE -> chestplate;
                case SLOT_LEGGINGS -> leggings;
                case SLOT_BOOTS -> boots;
                default -> null;
            };
        }
    }

    /**
     * Outcome of returning unsaved armor: whether any piece went back to the player, and whether
     * any of it did not fit and was dropped at their feet.
     */
    private record ArmorCloseResult(boolean returnedAnyItems, boolean overflowDropped) {
    }

    /**
     * Tags the armor editor and carries both the dummy id and the session snapshot, which the
     * click and close handlers need in order to compare slots against the originals.
     */
    private record ArmorGuiHolder(UUID dummyId, ArmorEditorSession session) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public DummyListener(PlayerDummies plugin, DummyManager dummyManager) {
        this.plugin = plugin;
        this.dummyManager = dummyManager;
        // Adds a handler for Paper's chat event when that event class exists, beside the Spigot
        // chat handlers declared below.
        registerPaperAsyncChatBridge();
    }

    /**
     * Handles interaction events to place dummies when a player right-clicks a block
     * while holding a dummy item.
     *
     * @param event the PlayerInteractEvent that occurred
     */
    @EventHandler
    public void onPlace(PlayerInteractEvent event) {
        // Only a main-hand right-click on a block places a dummy; the off-hand copy of the same
        // click and air clicks are ignored, so one click never spawns two.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!dummyManager.isDummyItem(hand)) return;

        // Cancelled before the WorldGuard check so the dummy item is never used on the block, even
        // when placing is refused.
        event.setCancelled(true);
        // getClickedBlock is non-null here because a RIGHT_CLICK_BLOCK action always has a block.
        if (deniedByWorldGuard(player, event.getClickedBlock().getLocation(), "use-dummy-place")) return;
        dummyManager.spawnDummy(player);
    }

    /**
     * MONITOR handler to protect dummies from all damage/effects.
     * Runs at monitor priority to ensure we capture all damage types including environmental ones.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAnyDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (dummyManager.isDummyEntity(entity)) {
            if (Config.debugMode) {
                plugin.getLogger().info("[PlayerDummies] onAnyDamage: dummy entity=" + entity + " cause=" + event.getCause() + " damage=" + event.getDamage() + " cancelled=" + event.isCancelled());
            }
            // Every damage cause reaches dummies as zero damage with no knockback or fire. This
            // runs after onDamage (HIGHEST comes before MONITOR), so onDamage still reads the
            // original BASE damage before it is zeroed here; EntityDamageByEntityEvent is a
            // subclass and passes through both handlers.
            event.setDamage(0.0);
            entity.setVelocity(new Vector(0, 0, 0));
            entity.setFireTicks(0);
        }
    }

    /**
     * HIGHEST priority handler to record damage when a player (directly or via a projectile) attacks a dummy.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        if (!dummyManager.isDummyEntity(entity)) return;

        // Only dummies with a tracker record hits; an entity that passes isDummyEntity but has no
        // tracker is left alone.
        DummyTracker tracker = dummyManager.getTrackerForEntity(entity);
        if (tracker == null) return;

        Entity damager = event.getDamager();
        final Player player;
        // The hit is credited to a player who struck directly or whose projectile landed; mobs,
        // other damagers and projectiles shot by non-players end the handler below.
        if (damager instanceof Player p) {
            player = p;
        } else if (damager instanceof Projectile proj) {
            if (proj.getShooter() instanceof Player p) player = p;
            else player = null;
        } else {
            player = null;
        }
        if (player == null) return;
        if (deniedByWorldGuard(player, entity.getLocation(), "use-dummy-damage")) return;

        // get the player's base attack damage (use BASE modifier)
        double baseDamage;
        try {
            // BASE is the damage before armor and other modifiers; where that modifier is not
            // supported, the total damage is used instead.
            baseDamage = event.getDamage(EntityDamageEvent.DamageModifier.BASE);
        } catch (IllegalArgumentException | NoSuchMethodError ex) {
            baseDamage = event.getDamage();
        }

        // If BASE is zero (some plugins cancel or zero the initial event), fall back
        if (baseDamage <= 0.0001) {
            // Try Attribute API first if available
            try {
                AttributeInstance attr = player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
                if (attr != null) baseDamage = attr.getValue();
                else {
                    ItemStack weapon = player.getInventory().getItemInMainHand();
                    baseDamage = getWeaponBaseDamage(weapon);
                }
                // add sharpness bonus
                ItemStack weapon = player.getInventory().getItemInMainHand();
                if (weapon != null && weapon.hasItemMeta()) {
                    int sharp = weapon.getEnchantmentLevel(Enchantment.DAMAGE_ALL);
                    if (sharp > 0) baseDamage += 1.25 * sharp;
                }
                // strength, which the attack attribute already includes
                if (attr == null && player.hasPotionEffect(PotionEffectType.INCREASE_DAMAGE)) {
                    for (PotionEffect eff : player.getActivePotionEffects()) {
                        if (eff.getType() == PotionEffectType.INCREASE_DAMAGE) {
                            baseDamage += 3.0 * (eff.getAmplifier() + 1);
                            break;
                        }
                    }
                }
                // mace fall bonus
                baseDamage += getMaceFallBonus(player, weapon);
            } catch (Throwable ignored) {
                // keep whatever damage was computed so far
            }
        }

        if (Config.debugMode) {
            plugin.getLogger().info("[PlayerDummies] onDamage: entity=" + entity + " damager=" + damager + " player=" + player.getName() + " baseDamage=" + baseDamage + " cause=" + event.getCause() + " cancelled=" + event.isCancelled());
        }

        // Play hurt and attack sounds for feedback, without cancelling the event
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.7f, 1f);
        // Stamped so that the arm swing accompanying this hit is ignored by onPlayerSwing for the
        // next 100 ms. The value recorded below carries no critical multiplier, unlike the one
        // recorded in onPlayerSwing.
        lastAttackTime.put(player.getUniqueId(), System.currentTimeMillis());

        // Record damage using the computed baseDamage
        tracker.recordDamage(player, entity, baseDamage, event.getCause());
    }

    /**
     * Opens the dummy editor GUI when shift+right-clicked at the dummy entity; other right-clicks are cancelled.
     * Priority LOWEST handler - with diagnostic logging when debug mode is enabled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onRemove(PlayerInteractAtEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (!dummyManager.isDummyEntity(clicked)) return;

        final Player player = event.getPlayer();
        final boolean isMainHand = event.getHand() == EquipmentSlot.HAND;
        if (!isMainHand) return; // Only process main-hand right-clicks to avoid double-processing.

        if (Config.debugMode) {
            plugin.getLogger().info(String.format("[PlayerDummies] onRemove called: player=%s hand=%s isSneaking=%s mainItem=%s offItem=%s clicked=%s",
                    player.getName(), isMainHand ? "MAIN" : "OFF", player.isSneaking(), player.getInventory().getItemInMainHand(),
                    player.getInventory().getItemInOffHand(), clicked.getType()));
            // also send to player for immediate feedback if in-game debugging
            player.sendMessage("[PlayerDummies DEBUG] onRemove - hand=" + (isMainHand ? "MAIN" : "OFF") + " sneaking=" + player.isSneaking());
        }

        // The dummy's own id is stored as a string under the plugin's "id" key; a missing or
        // malformed value yields no tracker, and the method then returns without cancelling the
        // click.
        NamespacedKey keyId = new NamespacedKey(plugin, "id");
        String idString = clicked.getPersistentDataContainer().get(keyId, PersistentDataType.STRING);
        UUID dummyId = null;
        if (idString != null) {
            try {
                dummyId = UUID.fromString(idString);
            } catch (IllegalArgumentException ignored) {
                dummyId = null;
            }
        }
        DummyTracker tracker = dummyId != null ? dummyManager.getTracker(dummyId) : null;
        NPCWrapper wrapper = tracker != null ? tracker.getNPCWrapper() : null;
        if (wrapper == null) return;

        // Sneaking clicks open the editor GUI for players allowed to manage the dummy.
        if (player.isSneaking()) {
            // Cancelled before the ownership check so a refused click still has no effect;
            // canManageDummy itself tells the player why.
            event.setCancelled(true);
            if (!canManageDummy(player, clicked)) {
                return;
            }
            // This handler does not check isCancelled, so onRemoveSneakLowest cancelling the same
            // event first does not stop the editor from opening.
            openDummyGui(player, dummyId);
            return;
        }

        // For non-sneaking clicks on the dummy, cancel to prevent equipment modification but do not pick up.
        event.setCancelled(true);
    }

    /**
     * Legacy event fallback for interact-at/entity events.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onRemoveLegacy(PlayerInteractEntityEvent event) {
        // Handled by onRemove.
        if (event instanceof PlayerInteractAtEntityEvent) return;
        // Plain entity interactions already cancelled by another handler are left as they are; any
        // other one on a dummy is cancelled.
        if (event.isCancelled()) return;
        Entity clicked = event.getRightClicked();
        if (!dummyManager.isDummyEntity(clicked)) return;
        event.setCancelled(true);
    }

    /**
     * Lowest priority handler to cancel sneaking interaction with dummies.
     * This ensures the interaction is cancelled early with other plugins.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onRemoveSneakLowest(PlayerInteractAtEntityEvent event) {
        // Runs at the same priority as onRemove in no fixed order, so it cancels sneaking clicks
        // on its own rather than relying on onRemove; events already cancelled earlier are
        // skipped.
        if (event.isCancelled()) return;

        Entity clicked = event.getRightClicked();
        if (!dummyManager.isDummyEntity(clicked)) return;

        Player player = event.getPlayer();
        if (!player.isSneaking()) return;

        // Cancel early
        event.setCancelled(true);
    }

    /**
     * Handles clicks in the dummy editor and armor editor GUIs.
     */
    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // The armor editor lets some clicks through, so it is routed first; every click in the
        // main editor, including in the player's own inventory, is cancelled.
        if (event.getInventory().getHolder() instanceof ArmorGuiHolder armorHolder) {
            handleArmorGuiClick(event, player, armorHolder);
            return;
        }
        if (!(event.getInventory().getHolder() instanceof DummyGuiHolder holder)) return;

        event.setCancelled(true);
        // Clicks outside the window or in the bottom inventory stay cancelled and are otherwise
        // ignored, so the raw slots compared below are always editor slots.
        if (event.getClickedInventory() == null || event.getClickedInventory().getType() == InventoryType.PLAYER) return;
        UUID dummyId = holder.dummyId();
        // Refreshed on each click as well as when the editor opens.
        activeGuiDummy.put(player.getUniqueId(), dummyId);

        int slot = event.getRawSlot();
        if (slot == SLOT_RENAME) {
            pendingPrompts.put(player.getUniqueId(), new PendingPrompt(dummyId, PromptType.RENAME));
            // The editor is closed so the player can type; onGuiClose then clears activeGuiDummy
            // but leaves the prompt pending.
            player.closeInventory();
            player.sendMessage(Config.getMessageWithPrefix("messages.editor.prompt.name"));
            return;
        }
        if (slot == SLOT_SKIN) {
            pendingPrompts.put(player.getUniqueId(), new PendingPrompt(dummyId, PromptType.SKIN));
            player.closeInventory();
            player.sendMessage(Config.getMessageWithPrefix("messages.editor.prompt.skin"));
            return;
        }
        if (slot == SLOT_PICKUP) {
            // Closed before pickup so the window no longer refers to a dummy that is about to be
            // removed.
            player.closeInventory();
            pickupDummyFromGui(player, dummyId);
            return;
        }
        if (slot == SLOT_ARMOR_EDITOR) {
            // Opening the armor editor replaces this window; its close event clears activeGuiDummy
            // for this player.
            openArmorEditorGui(player, dummyId);
            return;
        }
        if (slot == SLOT_GUI_BACK) {
            player.closeInventory();
        }
    }

    @EventHandler
    public void onArmorGuiDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (!(event.getInventory().getHolder() instanceof ArmorGuiHolder)) return;
        // Drags are cancelled anywhere in the armor editor view, so items cannot reach armor slots
        // without the per-slot checks in handleArmorGuiClick.
        event.setCancelled(true);
    }

    /**
     * Clears any active dummy GUI state and returns unsaved armor editor items when the inventory closes.
     *
     * @param event the InventoryCloseEvent that occurred.
     */
    @EventHandler
    public void onGuiClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof DummyGuiHolder) {
            activeGuiDummy.remove(event.getPlayer().getUniqueId());
            return;
        }
        if (!(event.getInventory().getHolder() instanceof ArmorGuiHolder holder)) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        // remove both reads and clears the flag, so a flag never outlives one close; when it
        // matches this dummy, save or back has already handled the slots.
        UUID skippedDummyId = armorGuiSkipClose.remove(player.getUniqueId());
        if (holder.dummyId().equals(skippedDummyId)) {
            return;
        }
        // Any close not started by save or back, such as the escape key, is treated as cancelling
        // the unsaved changes.
        ArmorCloseResult closeResult = closeUnsavedArmorEditor(player, holder, event.getInventory());
        if (closeResult.returnedAnyItems()) {
            player.sendMessage(Config.getMessageWithPrefix("messages.editor.armor-unsaved-returned"));
            if (closeResult.overflowDropped()) {
                player.sendMessage(Config.getMessageWithPrefix("messages.general.overflow-dropped"));
            }
        }
    }

    /**
     * Handles async prompt input for rename or skin editing.
     *
     * @param event the AsyncPlayerChatEvent that occurred.
     */
    @EventHandler
    public void onPromptChat(AsyncPlayerChatEvent event) {
        // Spigot's async chat event; this handler may run off the main thread, which is why
        // handlePromptInput schedules the actual change.
        handlePromptInput(event.getPlayer(), event.getMessage(), event);
    }

    /**
     * Handles legacy prompt input for rename or skin editing.
     *
     * @param event the PlayerChatEvent that occurred.
     */
    @EventHandler
    public void onPromptChatLegacy(PlayerChatEvent event) {
        // The deprecated synchronous chat event is handled too; handlePromptInput removes the
        // prompt first, so only one of these handlers acts on a given prompt.
        handlePromptInput(event.getPlayer(), event.getMessage(), event);
    }

    /**
     * Notifies operators when a new update is available while they join.
     *
     * @param event the PlayerJoinEvent that occurred
     */
    @EventHandler
    public void onJoinNotifyUpdate(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only operators see the notice, and only once Config.isUpdateAvailable has been set.
        if (!player.isOp()) return;
        if (!Config.isUpdateAvailable) return;

        player.sendMessage(
                Config.getMessageWithPrefix("messages.updates.available")
                        .replace("{current}", PlayerDummies.formatVersionForChat(plugin.getDescription().getVersion()))
                        .replace("{latest}", PlayerDummies.formatVersionForChat(Config.latestVersion))
        );
    }

    /**
     * Diagnostic MONITOR handler for interact-at-entity events: logs player, hand and cancel state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemoveMonitor(PlayerInteractAtEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (!dummyManager.isDummyEntity(clicked)) return;
        // Logged at MONITOR, after all other handlers, so the cancelled value shows whether
        // onRemove or another plugin cancelled the click.
        if (Config.debugMode) {
            plugin.getLogger().info("[PlayerDummies MONITOR] PlayerInteractAtEntityEvent: player=" + event.getPlayer().getName() + " hand=" + event.getHand() + " cancelled=" + event.isCancelled());
        }
    }

    /**
     * Diagnostic MONITOR handler for legacy interact-entity events.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemoveLegacyMonitor(PlayerInteractEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (!dummyManager.isDummyEntity(clicked)) return;
        if (Config.debugMode) {
            plugin.getLogger().info("[PlayerDummies MONITOR] PlayerInteractEntityEvent: player=" + event.getPlayer().getName() + " cancelled=" + event.isCancelled());
        }
    }

    /**
     * Diagnostic MONITOR handler for damage-by-entity events: logs damager and cause and cancelled state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamageMonitor(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        if (!dummyManager.isDummyEntity(entity)) return;
        if (Config.debugMode) {
            Entity damager = event.getDamager();
            // damager is checked for null before getType so the log line cannot throw.
            String damagerStr = damager == null ? "null" : damager.getType().name();
            plugin.getLogger().info("[PlayerDummies MONITOR] EntityDamageByEntityEvent: entity=" + entity + " damager=" + damagerStr + " cause=" + event.getCause() + " cancelled=" + event.isCancelled());
        }
    }

    /**
     * Detect player arm swing ("swing in the air") and treat it as a hit against the dummy if a dummy is near and
     * the player is looking towards it.
     */
    @EventHandler
    public void onPlayerSwing(PlayerAnimationEvent event) {
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return; // do not treat creative mode as dummy hits

        // Skip if recent entity hit detected (prevents duplicate when clicking at dummy)
        Long lastAttack = lastAttackTime.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // A swing within 100 ms of any recorded hit (from onDamage or an earlier swing) is
        // ignored, so a click that also produced a damage event counts once.
        if (lastAttack != null && (now - lastAttack) < 100L) {
            return;
        }

        // find the first dummy in front of the player within range
        Entity target = null;
        // The look vector is normalized so the dot product below is the cosine of the angle
        // between gaze and target.
        Vector look = player.getEyeLocation().getDirection().clone().normalize();
        double maxDistance = 5.0; // allow reach

        // getNearbyEntities searches a box of 5 blocks each way; the distance check below trims it
        // to 5 blocks from the eyes. The loop takes the first matching dummy in iteration order,
        // not the nearest.
        for (Entity e : player.getNearbyEntities(maxDistance, maxDistance, maxDistance)) {
            if (!dummyManager.isDummyEntity(e)) continue;
            // check angle
            Vector to = e.getLocation().add(0, 0.5, 0).toVector().subtract(player.getEyeLocation().toVector());
            // to runs from the eyes to a point half a block above the dummy's feet.
            double dist = to.length();
            if (dist > maxDistance) continue;
            to.normalize();
            // Example: a dummy straight ahead gives 1.0, one 45 degrees to the side about 0.71,
            // which fails the 0.8 test.
            double dot = to.dot(look);
            if (dot < 0.8) continue; // not within approx 37 degrees
            target = e; break;
        }

        if (target == null) return;
        if (deniedByWorldGuard(player, target.getLocation(), "use-dummy-damage")) return;

        // dedupe: Don't process same player+target within 250ms to avoid duplicates with entity events
        String key = player.getUniqueId().toString() + ":" + target.getUniqueId().toString();
        // The key joins both UUIDs so each player and dummy pair has its own 250 ms window; the
        // timestamp is stored before damage is computed, so a swing that later finds no tracker
        // still starts the window.
        Long last = lastSwingRecord.get(key);
        if (last != null && (now - last) < 250L) return; // ignore
        lastSwingRecord.put(key, now);

        // compute base damage similarly to other handler
        double baseDamage = 0.0;
        // Same formula as the onDamage fallback, except that any failure sets damage to a flat 1.0
        // instead of keeping a partial sum.
        try {
            AttributeInstance attr = player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
            if (attr != null) baseDamage = attr.getValue(); else baseDamage = getWeaponBaseDamage(player.getInventory().getItemInMainHand());
            ItemStack weapon = player.getInventory().getItemInMainHand();
            if (weapon != null && weapon.hasItemMeta()) {
                int sharp = weapon.getEnchantmentLevel(Enchantment.DAMAGE_ALL);
                if (sharp > 0) baseDamage += 1.25 * sharp;
            }
            if (attr == null && player.hasPotionEffect(PotionEffectType.INCREASE_DAMAGE)) {
                for (PotionEffect eff : player.getActivePotionEffects()) { if (eff.getType() == PotionEffectType.INCREASE_DAMAGE) { baseDamage += 3.0 * (eff.getAmplifier() + 1); break; } }
            }
            // mace fall bonus
            baseDamage += getMaceFallBonus(player, weapon);
        } catch (Throwable t) {
            baseDamage = 1.0;
        }

        // A dummy without a tracker ends here, after the dedupe stamp and WorldGuard check, with
        // no sound and no record.
        DummyTracker tracker = dummyManager.getTrackerForEntity(target);
        if (tracker == null) return;

        // Apply the critical hit modifier.
        final double finalDamage = isCriticalHit(player) ? baseDamage * 1.5 : baseDamage;
        // Play feedback sounds for swings
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.7f, 1f);
        // Updated for swings too, so a second swing within 100 ms is ignored even when it faces a
        // different dummy.
        lastAttackTime.put(player.getUniqueId(), System.currentTimeMillis());
        if (Config.debugMode && Config.debugLevel >= 2) {
            plugin.getLogger().info("[PlayerDummies] [VERBOSE] onPlayerSwing: registering manual hit for player=" + player.getName() + " target=" + target + " dmg=" + finalDamage + " critical=" + isCriticalHit(player));
        }
        tracker.recordDamage(player, target, finalDamage, EntityDamageEvent.DamageCause.ENTITY_ATTACK);
    }

    /**
     * Approximates a critical hit: falling (positive fall distance, not on ground, downward
     * velocity), not sprinting and not swimming. Any exception from these calls counts as no
     * critical. When true, onPlayerSwing multiplies damage by 1.5, so 8.0 becomes 12.0.
     */
    private boolean isCriticalHit(Player player) {
        try {
            return player.getFallDistance() > 0 && !player.isOnGround() && !player.isSprinting() && !player.isSwimming() && player.getVelocity().getY() < 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Scales damage by attack charge and critical state using lastAttackTime. The cooldown is 1000
     * / attack speed ms; with the default 4.0 that is 250 ms, and a hit 125 ms after the last
     * gives progress 0.5 and multiplier 0.2 + 0.8 * 0.5 = 0.6. A player with no recorded attack
     * uses time 0, so progress is 1.0. Any failure returns the damage unchanged.
     */
    private double applyCombatModifiers(Player player, double baseDamage, Entity target) {
        try {
            // Attack cooldown / charging: Reduces damage if the attack isn't fully charged
            long now = System.currentTimeMillis();
            Long last = lastAttackTime.getOrDefault(player.getUniqueId(), 0L);
            double attackSpeed = 4.0;
            try {
                AttributeInstance ai = player.getAttribute(Attribute.GENERIC_ATTACK_SPEED);
                if (ai != null) attackSpeed = ai.getValue();
            } catch (Throwable ignored) {}
            // Math.max keeps a zero or negative attack speed from dividing by zero.
            double cooldownPeriodMs = 1000.0 / Math.max(0.0001, attackSpeed);
            double timeSince = Math.max(0.0, now - last);
            double progress = Math.min(1.0, timeSince / cooldownPeriodMs);
            double chargeMultiplier = 0.2 + 0.8 * progress; // min 20% of base before full charge
            double modified = baseDamage * chargeMultiplier;

            boolean isCritical = false;
            try {
                if (player.getFallDistance() > 0 && !player.isOnGround() && !player.isSprinting() && !player.isSwimming() && player.getVelocity().getY() < 0) isCritical = true;
            } catch (Throwable ignored) {}
            if (isCritical) modified *= 1.5; // vanilla critical is x1.5

            if (Config.debugMode) plugin.getLogger().info(String.format("[PlayerDummies] applyCombatModifiers: player=%s base=%.2f progress=%.2f chargeMult=%.2f critical=%s final=%.2f", player.getName(), baseDamage, progress, chargeMultiplier, isCritical, modified));
            return modified;
        } catch (Throwable t) {
            return baseDamage;
        }
    }

    /**
     * Rough per-material damage used when the attack attribute is missing. Checks go in order and
     * match on the material name: DIAMOND_SWORD gives 6.0, IRON_AXE ends with _AXE and gives 9.0,
     * while DIAMOND_PICKAXE does not end with _AXE and falls through to 2.0. A null item gives
     * 1.0.
     */
    private static double getWeaponBaseDamage(ItemStack weapon) {
        if (weapon == null) return 1.0;
        Material mat = weapon.getType();
        String name = mat.name();

        if (name.contains("SWORD")) return 6.0;
        if (name.endsWith("_AXE")) return 9.0;
        if (name.contains("TRIDENT")) return 8.0;
        if (name.equals("MACE")) return 8.0;
        if (name.contains("BOW") || name.contains("CROSSBOW")) return 5.0;
        if (name.contains("HOE")) return 1.0;
        if (name.contains("SHOVEL") || name.contains("PICKAXE")) return 2.0;
        return 1.0;
    }

    /**
     * The bonus applies only to a held MACE with fall distance over 1.5 blocks. Example: falling
     * 4.0 blocks gives 4.0 * (4.0 - 1.5) = 10.0; the 200.0 cap is reached at 51.5 blocks.
     */
    private double getMaceFallBonus(Player player, ItemStack weapon) {
        if (weapon == null) return 0.0;
        if (!weapon.getType().name().equals("MACE")) return 0.0;

        try {
            float fallDistance = player.getFallDistance();
            if (!(fallDistance > 1.5f)) return 0.0;
            // 4 extra damage per block fallen beyond 1.5 blocks
            double bonus = 4.0 * (fallDistance - 1.5);
            return Math.min(bonus, 200.0); // cap for sanity
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /**
     * Builds the main editor from scratch each time: every slot gets a filler pane, then the five
     * buttons overwrite their slots. The DummyGuiHolder carries the dummy id that onGuiClick reads
     * back.
     */
    private void openDummyGui(Player player, UUID dummyId) {
        Inventory gui = Bukkit.createInventory(new DummyGuiHolder(dummyId), GUI_SIZE, getEditorTitle());
        ItemStack filler = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, ChatColor.DARK_GRAY + " ", List.of(ChatColor.GRAY + ""));
        for (int i = 0; i < GUI_SIZE; i++) {
            gui.setItem(i, filler);
        }

        gui.setItem(SLOT_RENAME, createGuiItem(Material.NAME_TAG, ChatColor.GOLD + "Set Display Name", Arrays.asList(
                ChatColor.GRAY + "Click to rename this dummy",
                ChatColor.DARK_GRAY + "Type in chat after clicking",
                ChatColor.YELLOW + "Tip: Use & color codes")));
        gui.setItem(SLOT_SKIN, createGuiItem(Material.PLAYER_HEAD, ChatColor.AQUA + "Set Skin", Arrays.asList(
                ChatColor.GRAY + "Click to set Minecraft skin",
                ChatColor.DARK_GRAY + "Type username in chat",
                ChatColor.YELLOW + "Example: Notch")));
        gui.setItem(SLOT_PICKUP, createGuiItem(Material.CHEST, ChatColor.GREEN + "Pick Up Dummy", Arrays.asList(
                ChatColor.GRAY + "Removes dummy and returns item",
                ChatColor.DARK_GRAY + "Replaces old shift-right-click pickup")));
        gui.setItem(SLOT_ARMOR_EDITOR, createGuiItem(Material.IRON_CHESTPLATE, ChatColor.BLUE + "Armor Editor", Arrays.asList(
                ChatColor.GRAY + "Open armor slots GUI",
                ChatColor.DARK_GRAY + "Helmet / Chest / Legs / Boots")));
        gui.setItem(SLOT_GUI_BACK, createGuiItem(Material.ARROW, ChatColor.RED + "Back", Arrays.asList(
                ChatColor.GRAY + "Close this menu",
                ChatColor.DARK_GRAY + "Return to the game")));

        activeGuiDummy.put(player.getUniqueId(), dummyId);
        player.openInventory(gui);
    }

    /**
     * Display items for the GUIs; if the item has no meta, it is returned without name or lore.
     */
    private ItemStack createGuiItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Re-checks the dummy and ownership before opening, since the dummy may have gone after the
     * main editor opened. The session clones and tags each worn piece, and those tagged clones are
     * what the player sees in the slots.
     */
    private void openArmorEditorGui(Player player, UUID dummyId) {
        DummyTracker tracker = dummyManager.getTracker(dummyId);
        if (tracker == null || tracker.getNPCWrapper() == null || tracker.getEntity() == null) {
            // A missing tracker, wrapper or entity reuses the failed-remove message.
            player.sendMessage(Config.getMessageWithPrefix("messages.general.failed-remove"));
            return;
        }
        if (!canManageDummy(player, tracker.getEntity())) {
            return;
        }

        NPCWrapper wrapper = tracker.getNPCWrapper();
        // A fresh random session id per opening keeps tagged pieces from an earlier session from
        // being taken for this session's originals.
        UUID sessionId = UUID.randomUUID();
        ArmorEditorSession session = new ArmorEditorSession(
                sessionId,
                tagArmorEditorOriginal(wrapper.getEquipment(NPCWrapper.EquipmentSlot.HELMET), sessionId),
                tagArmorEditorOriginal(wrapper.getEquipment(NPCWrapper.EquipmentSlot.CHESTPLATE), sessionId),
                tagArmorEditorOriginal(wrapper.getEquipment(NPCWrapper.EquipmentSlot.LEGGINGS), sessionId),
                tagArmorEditorOriginal(wrapper.getEquipment(NPCWrapper.EquipmentSlot.BOOTS), sessionId)
        );

        Inventory gui = Bukkit.createInventory(new ArmorGuiHolder(dummyId, session), ARMOR_GUI_SIZE, getArmorEditorTitle());
        ItemStack filler = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, ChatColor.DARK_GRAY + " ", List.of(ChatColor.GRAY + ""));
        for (int i = 0; i < ARMOR_GUI_SIZE; i++) {
            gui.setItem(i, filler);
        }

        // An empty armor slot shows its placeholder pane, which isRealArmorItem later treats as
        // empty.
        gui.setItem(SLOT_HELMET, withPlaceholderIfEmpty(session.helmet(), "Helmet Slot", Material.LIGHT_BLUE_STAINED_GLASS_PANE));
        gui.setItem(SLOT_CHESTPLATE, withPlaceholderIfEmpty(session.chestplate(), "Chestplate Slot", Material.CYAN_STAINED_GLASS_PANE));
        gui.setItem(SLOT_LEGGINGS, withPlaceholderIfEmpty(session.leggings(), "Leggings Slot", Material.PURPLE_STAINED_GLASS_PANE));
        gui.setItem(SLOT_BOOTS, withPlaceholderIfEmpty(session.boots(), "Boots Slot", Material.GREEN_STAINED_GLASS_PANE));
        gui.setItem(SLOT_ARMOR_SAVE, createGuiItem(Material.LIME_DYE, ChatColor.GREEN + "Save Armor", List.of(
                ChatColor.GRAY + "Apply armor changes to this dummy",
                ChatColor.DARK_GRAY + "Closing without saving returns items")));
        // Back sits in the last slot, the same position as back in the main editor.
        gui.setItem(ARMOR_GUI_SIZE - 1, createGuiItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(
                ChatColor.GRAY + "Return to the dummy menu",
                ChatColor.DARK_GRAY + "Unsaved armor is cancelled")));

        player.openInventory(gui);
    }

    /**
     * Each click in the armor editor is either cancelled and carried out by hand, or, for ordinary
     * clicks in the player's own inventory, left to the server. Handling runs in this order:
     * filler top slots, save, back, bottom-inventory clicks, then the four armor slots.
     */
    private void handleArmorGuiClick(InventoryClickEvent event, Player player, ArmorGuiHolder holder) {
        int rawSlot = event.getRawSlot();
        int topSize = event.getInventory().getSize();
        // Top slots other than the four armor slots, save and back are filler and refuse every
        // click.
        if (rawSlot < topSize && !isArmorGuiInteractiveSlot(rawSlot)) {
            event.setCancelled(true);
            return;
        }
        if (rawSlot == SLOT_ARMOR_SAVE) {
            event.setCancelled(true);
            // If saving is refused (dummy gone or not the owner), the window stays open and
            // nothing is cleaned up.
            if (syncArmorFromGui(player, holder.dummyId(), event.getInventory())) {
                // The player may hold originals taken out this session; their tags are stripped so
                // they become ordinary items.
                cleanupSavedArmorEditorOriginals(player, holder.session());
                // Set before closeInventory, because closing fires onGuiClose, which must find the
                // flag to skip returning the pieces that were just saved to the dummy.
                armorGuiSkipClose.put(player.getUniqueId(), holder.dummyId());
                player.closeInventory();
            }
            return;
        }
        if (rawSlot == ARMOR_GUI_SIZE - 1) {
            event.setCancelled(true);
            // Back undoes unsaved changes exactly like a plain close, then flags the close so
            // onGuiClose does not repeat it, and reopens the main editor.
            ArmorCloseResult closeResult = closeUnsavedArmorEditor(player, holder, event.getInventory());
            armorGuiSkipClose.put(player.getUniqueId(), holder.dummyId());
            player.closeInventory();
            if (closeResult.returnedAnyItems()) {
                player.sendMessage(Config.getMessageWithPrefix("messages.editor.armor-unsaved-returned"));
                if (closeResult.overflowDropped()) {
                    player.sendMessage(Config.getMessageWithPrefix("messages.general.overflow-dropped"));
                }
            }
            openDummyGui(player, holder.dummyId());
            return;
        }

        // Bottom inventory: ordinary clicks pass through uncancelled so the player can rearrange
        // their own items; only shift-clicks are taken over, since the server's own shift-click
        // would move items into the editor with no slot checks.
        if (rawSlot >= topSize) {
            if (!event.isShiftClick() || event.getClickedInventory() == null || event.getClickedInventory().getType() != InventoryType.PLAYER) {
                return;
            }

            event.setCancelled(true);
            ItemStack current = event.getCurrentItem();
            if (current == null || current.getType() == Material.AIR) {
                return;
            }
            // Shift-click moves exactly one piece into the slot fitting its type; a full slot or
            // unsupported item only sends the invalid-armor message. Example: shift-clicking a
            // stack of 2 leather boots puts 1 in slot 16 and leaves 1.
            int targetSlot = pickArmorSlotForItem(current);
            if (targetSlot == -1) {
                player.sendMessage(Config.getMessageWithPrefix("messages.editor.invalid-armor-item"));
                return;
            }
            ItemStack targetItem = event.getInventory().getItem(targetSlot);
            if (isRealArmorItem(targetItem)) {
                player.sendMessage(Config.getMessageWithPrefix("messages.editor.invalid-armor-item"));
                return;
            }
            ItemStack toPlace = current.clone();
            toPlace.setAmount(1);
            event.getInventory().setItem(targetSlot, toPlace);
            if (current.getAmount() <= 1) {
                event.setCurrentItem(null);
            } else {
                current.setAmount(current.getAmount() - 1);
                event.setCurrentItem(current);
            }
            return;
        }

        // Armor slot clicks are emulated with the cursor: an empty cursor picks up a real piece
        // and leaves a placeholder; a matching cursor item places one piece. Click type is not
        // inspected, so right-clicks behave the same as left-clicks.
        if (rawSlot < topSize && isArmorEditorSlot(rawSlot)) {
            event.setCancelled(true);
            Inventory gui = event.getInventory();
            ItemStack currentInSlot = gui.getItem(rawSlot);
            ItemStack cursor = event.getCursor();
            boolean cursorHasItem = cursor != null && cursor.getType() != Material.AIR;

            if (cursorHasItem && !isAllowedArmorForSlot(rawSlot, cursor)) {
                player.sendMessage(Config.getMessageWithPrefix("messages.editor.invalid-armor-item"));
                return;
            }

            if (!cursorHasItem) {
                if (!isRealArmorItem(currentInSlot)) {
                    return;
                }
                // The piece keeps its session tags on the cursor; closeUnsavedArmorEditor relies
                // on the slot no longer holding the tagged original to remove it from the dummy,
                // and cleanupArmorEditorTaggedItems strips the tags later.
                player.setItemOnCursor(currentInSlot);
                gui.setItem(rawSlot, createArmorPlaceholder(rawSlot));
                return;
            }

            ItemStack toPlace = cursor.clone();
            toPlace.setAmount(1);
            // Occupied slot: the old piece goes to the cursor in place of the new one. Empty slot:
            // the cursor loses one item.
            if (isRealArmorItem(currentInSlot)) {
                player.setItemOnCursor(currentInSlot);
            } else {
                if (cursor.getAmount() <= 1) {
                    player.setItemOnCursor(null);
                } else {
                    cursor.setAmount(cursor.getAmount() - 1);
                    player.setItemOnCursor(cursor);
                }
            }
            gui.setItem(rawSlot, toPlace);
        }
    }

    /**
     * Writes the four slots to the dummy in one go: placeholders and air become null, real pieces
     * become clones with session tags stripped. Returns false without changes when the dummy is
     * gone or the player may not manage it.
     */
    private boolean syncArmorFromGui(Player player, UUID dummyId, Inventory inventory) {
        DummyTracker tracker = dummyManager.getTracker(dummyId);
        if (tracker == null || tracker.getNPCWrapper() == null || tracker.getEntity() == null) {
            return false;
        }
        if (!canManageDummy(player, tracker.getEntity())) {
            return false;
        }

        NPCWrapper wrapper = tracker.getNPCWrapper();
        wrapper.setEquipment(NPCWrapper.EquipmentSlot.HELMET, normalizeArmorSlot(inventory.getItem(SLOT_HELMET)));
        wrapper.setEquipment(NPCWrapper.EquipmentSlot.CHESTPLATE, normalizeArmorSlot(inventory.getItem(SLOT_CHESTPLATE)));
        wrapper.setEquipment(NPCWrapper.EquipmentSlot.LEGGINGS, normalizeArmorSlot(inventory.getItem(SLOT_LEGGINGS)));
        wrapper.setEquipment(NPCWrapper.EquipmentSlot.BOOTS, normalizeArmorSlot(inventory.getItem(SLOT_BOOTS)));
        // configureStatic is called once after all four slots are set; closeUnsavedArmorEditor
        // does the same after removals.
        wrapper.configureStatic();
        player.sendMessage(Config.getMessageWithPrefix("messages.editor.armor-saved"));
        return true;
    }

    private boolean isArmorEditorSlot(int slot) {
        return slot == SLOT_HELMET || slot == SLOT_CHESTPLATE || slot == SLOT_LEGGINGS || slot == SLOT_BOOTS;
    }

    private boolean isArmorGuiInteractiveSlot(int slot) {
        return isArmorEditorSlot(slot) || slot == SLOT_ARMOR_SAVE || slot == ARMOR_GUI_SIZE - 1;
    }

    /**
     * Undoes an unsaved session slot by slot, resetting each slot to its placeholder. Tagged
     * originals still in place stay on the dummy. An emptied slot, or one whose original was
     * replaced by another piece, means the original was taken out, so it is removed from the
     * dummy. Any non-original piece goes back to the player. Example: the helmet slot began with a
     * tagged iron helmet and now holds a gold helmet; the dummy's helmet is cleared and the gold
     * helmet returned, while the iron helmet stays wherever the player put it.
     */
    private ArmorCloseResult closeUnsavedArmorEditor(Player player, ArmorGuiHolder holder, Inventory inventory) {
        boolean returnedAnyItems = false;
        boolean overflowDropped = false;
        boolean appliedArmorRemoval = false;
        DummyTracker tracker = dummyManager.getTracker(holder.dummyId());
        NPCWrapper wrapper = tracker != null ? tracker.getNPCWrapper() : null;
        // Removals from the dummy happen only when it still exists and the player may manage it;
        // added pieces are returned to the player either way.
        boolean canApplyRemoval = wrapper != null && tracker.getEntity() != null && canManageDummy(player, tracker.getEntity());

        for (int slot : new int[]{SLOT_HELMET, SLOT_CHESTPLATE, SLOT_LEGGINGS, SLOT_BOOTS}) {
            ItemStack rawArmorPiece = inventory.getItem(slot);
            if (!isRealArmorItem(rawArmorPiece)) {
                if (canApplyRemoval && isRealArmorItem(holder.session().getOriginalItem(slot))) {
                    wrapper.setEquipment(toEquipmentSlot(slot), null);
                    appliedArmorRemoval = true;
                }
                inventory.setItem(slot, createArmorPlaceholder(slot));
                continue;
            }
            if (isArmorEditorOriginal(rawArmorPiece, holder.session().sessionId())) {
                inventory.setItem(slot, createArmorPlaceholder(slot));
                continue;
            }
            // A different piece in a slot that started with real armor means the original was
            // taken out too, so it leaves the dummy just as for an emptied slot.
            if (canApplyRemoval && isRealArmorItem(holder.session().getOriginalItem(slot))) {
                wrapper.setEquipment(toEquipmentSlot(slot), null);
                appliedArmorRemoval = true;
            }
            ItemStack armorPiece = normalizeArmorSlot(rawArmorPiece);
            if (armorPiece == null) {
                inventory.setItem(slot, createArmorPlaceholder(slot));
                continue;
            }
            // The returned copy has its session tags stripped.
            overflowDropped |= giveOrDrop(player, stripArmorEditorTags(armorPiece.clone()));
            inventory.setItem(slot, createArmorPlaceholder(slot));
            returnedAnyItems = true;
        }
        if (appliedArmorRemoval) {
            wrapper.configureStatic();
        }
        // Runs after the loop so originals the player moved to their inventory or cursor lose
        // their session tags.
        cleanupArmorEditorTaggedItems(player, holder.session().sessionId());
        return new ArmorCloseResult(returnedAnyItems, overflowDropped);
    }

    /**
     * Throws for any slot but the four armor slots; the shown callers pass only those.
     */
    private NPCWrapper.EquipmentSlot toEquipmentSlot(int slot) {
        return switch (slot) {
            case SLOT_HELMET -> NPCWrapper.EquipmentSlot.HELMET;
            case SLOT_CHESTPLATE -> NPCWrapper.EquipmentSlot.CHESTPLATE;
            case SLOT_LEGGINGS -> NPCWrapper.EquipmentSlot.LEGGINGS;
            case SLOT_BOOTS -> NPCWrapper.EquipmentSlot.BOOTS;
            default -> throw new IllegalArgumentException("Unsupported armor slot: " + slot);
        };
    }

    /**
     * Name-based rules shared with pickArmorSlotForItem: helmet accepts any _HELMET plus player
     * heads and carved pumpkins, chestplate accepts _CHESTPLATE and elytra, legs and boots match
     * by suffix. Example: LEATHER_BOOTS fits only the boots slot; SHIELD fits none.
     */
    private boolean isAllowedArmorForSlot(int slot, ItemStack item) {
        String name = item.getType().name();
        if (slot == SLOT_HELMET) {
            return name.endsWith("_HELMET")
                    || name.equals("PLAYER_HEAD")
                    || name.equals("CARVED_PUMPKIN")
                    || name.equals("TURTLE_HELMET");
        }
        if (slot == SLOT_CHESTPLATE) {
            return name.endsWith("_CHESTPLATE") || name.equals("ELYTRA");
        }
        if (slot == SLOT_LEGGINGS) {
            return name.endsWith("_LEGGINGS");
        }
        if (slot == SLOT_BOOTS) {
            return name.endsWith("_BOOTS");
        }
        return false;
    }

    /**
     * Returns the editor slot for an item by the same rules, or -1 when no slot accepts it.
     */
    private int pickArmorSlotForItem(ItemStack item) {
        String name = item.getType().name();
        if (name.endsWith("_HELMET") || name.equals("PLAYER_HEAD") || name.equals("CARVED_PUMPKIN") || name.equals("TURTLE_HELMET")) {
            return SLOT_HELMET;
        }
        if (name.endsWith("_CHESTPLATE") || name.equals("ELYTRA")) {
            return SLOT_CHESTPLATE;
        }
        if (name.endsWith("_LEGGINGS")) {
            return SLOT_LEGGINGS;
        }
        if (name.endsWith("_BOOTS")) {
            return SLOT_BOOTS;
        }
        return -1;
    }

    private ItemStack withPlaceholderIfEmpty(ItemStack item, String slotName, Material icon) {
        if (isRealArmorItem(item)) {
            return item;
        }
        return createArmorPlaceholder(slotName, icon);
    }

    /**
     * Placeholders count as empty, so a slot holding only its placeholder pane reads as having no
     * armor.
     */
    private boolean isRealArmorItem(ItemStack item) {
        return item != null && item.getType() != Material.AIR && !isArmorPlaceholder(item);
    }

    /**
     * Turns a slot's content into what the dummy should wear: null for air or a placeholder,
     * otherwise an untagged clone.
     */
    private ItemStack normalizeArmorSlot(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || isArmorPlaceholder(item)) {
            return null;
        }
        return stripArmorEditorTags(item.clone());
    }

    /**
     * Unknown slot numbers fall back to a generic gray placeholder.
     */
    private ItemStack createArmorPlaceholder(int slot) {
        return switch (slot) {
            case SLOT_HELMET -> createArmorPlaceholder("Helmet Slot", Material.LIGHT_BLUE_STAINED_GLASS_PANE);
            case SLOT_CHESTPLATE -> createArmorPlaceholder("Chestplate Slot", Material.CYAN_STAINED_GLASS_PANE);
            case SLOT_LEGGINGS -> createArmorPlaceholder("Leggings Slot", Material.PURPLE_STAINED_GLASS_PANE);
            case SLOT_BOOTS -> createArmorPlaceholder("Boots Slot", Material.GREEN_STAINED_GLASS_PANE);
            default -> createArmorPlaceholder("Armor Slot", Material.GRAY_STAINED_GLASS_PANE);
        };
    }

    /**
     * A placeholder is recognised by byte 1 under ARMOR_PLACEHOLDER_KEY, not by its look, so a
     * player's own pane with the same name counts as a real item.
     */
    private ItemStack createArmorPlaceholder(String label, Material icon) {
        ItemStack item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.DARK_GRAY + label);
            meta.setLore(List.of(ChatColor.GRAY + "Place matching armor here"));
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, ARMOR_PLACEHOLDER_KEY), PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean isArmorPlaceholder(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        Byte marker = item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, ARMOR_PLACEHOLDER_KEY), PersistentDataType.BYTE);
        return marker != null && marker == 1;
    }

    /**
     * Returns a clone, never the input itself: null stays null, while air or a missing session id
     * give an untagged clone. A tagged piece carries byte 1 under the original key and the session
     * id as a string.
     */
    private ItemStack tagArmorEditorOriginal(ItemStack item, UUID sessionId) {
        if (item == null || item.getType() == Material.AIR || sessionId == null) {
            return item == null ? null : item.clone();
        }
        ItemStack tagged = item.clone();
        ItemMeta meta = tagged.getItemMeta();
        if (meta == null) {
            return tagged;
        }
        NamespacedKey originalKey = new NamespacedKey(plugin, ARMOR_EDITOR_ORIGINAL_KEY);
        NamespacedKey sessionKey = new NamespacedKey(plugin, ARMOR_EDITOR_SESSION_KEY);
        meta.getPersistentDataContainer().set(originalKey, PersistentDataType.BYTE, (byte) 1);
        meta.getPersistentDataContainer().set(sessionKey, PersistentDataType.STRING, sessionId.toString());
        tagged.setItemMeta(meta);
        return tagged;
    }

    /**
     * True only for an item tagged in the session passed in; pieces from another session are not
     * originals here.
     */
    private boolean isArmorEditorOriginal(ItemStack item, UUID sessionId) {
        if (item == null || sessionId == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        Byte original = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, ARMOR_EDITOR_ORIGINAL_KEY), PersistentDataType.BYTE);
        String taggedSessionId = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, ARMOR_EDITOR_SESSION_KEY), PersistentDataType.STRING);
        return original != null && original == 1 && sessionId.toString().equals(taggedSessionId);
    }

    /**
     * Changes the item passed in, so callers hand it a clone.
     */
    private ItemStack stripArmorEditorTags(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        NamespacedKey originalKey = new NamespacedKey(plugin, ARMOR_EDITOR_ORIGINAL_KEY);
        NamespacedKey sessionKey = new NamespacedKey(plugin, ARMOR_EDITOR_SESSION_KEY);
        meta.getPersistentDataContainer().remove(originalKey);
        meta.getPersistentDataContainer().remove(sessionKey);
        item.setItemMeta(meta);
        return item;
    }

    private void cleanupSavedArmorEditorOriginals(Player player, ArmorEditorSession session) {
        cleanupArmorEditorTaggedItems(player, session.sessionId());
    }

    /**
     * Covers the cursor and the player's inventory contents; the whole contents array is written
     * back and the client updated, even when nothing was tagged.
     */
    private void cleanupArmorEditorTaggedItems(Player player, UUID sessionId) {
        ItemStack cursor = player.getItemOnCursor();
        if (isArmorEditorOriginal(cursor, sessionId)) {
            player.setItemOnCursor(stripArmorEditorTags(cursor.clone()));
        }
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack content = contents[i];
            if (isArmorEditorOriginal(content, sessionId)) {
                contents[i] = stripArmorEditorTags(content.clone());
            }
        }
        player.getInventory().setContents(contents);
        player.updateInventory();
    }

    /**
     * Ownership and the break flag are checked only when the dummy entity exists; with no tracker
     * or entity the removal is still attempted and a failure reported. Armor is given back along
     * with one dummy item, with overflow dropped.
     */
    private void pickupDummyFromGui(Player player, UUID dummyId) {
        DummyTracker tracker = dummyManager.getTracker(dummyId);
        Entity entity = tracker != null ? tracker.getEntity() : null;
        if (entity != null && !canManageDummy(player, entity)) {
            return;
        }
        if (entity != null && deniedByWorldGuard(player, entity.getLocation(), "use-dummy-break")) return;
        // Taken before removeDummyCompletely so the pieces are read from the dummy as it stood
        // before removal.
        List<ItemStack> equippedArmor = snapshotDummyArmor(tracker);

        boolean removed = dummyManager.removeDummyCompletely(dummyId);
        if (!removed) {
            player.sendMessage(Config.getMessageWithPrefix("messages.general.failed-remove"));
            return;
        }

        boolean overflowDropped = giveOrDrop(player, dummyManager.getReturnItem(1));
        for (ItemStack armorPiece : equippedArmor) {
            overflowDropped |= giveOrDrop(player, armorPiece);
        }
        player.sendMessage(Config.getMessageWithPrefix("messages.general.removed"));
        if (overflowDropped) {
            player.sendMessage(Config.getMessageWithPrefix("messages.general.overflow-dropped"));
        }
    }

    /**
     * Clones each worn armor piece in helmet-to-boots order, skipping empty slots; a missing
     * tracker or wrapper gives an empty list.
     */
    private List<ItemStack> snapshotDummyArmor(DummyTracker tracker) {
        if (tracker == null || tracker.getNPCWrapper() == null) {
            return List.of();
        }
        NPCWrapper wrapper = tracker.getNPCWrapper();
        List<ItemStack> armor = new ArrayList<>();
        for (NPCWrapper.EquipmentSlot slot : new NPCWrapper.EquipmentSlot[]{
                NPCWrapper.EquipmentSlot.HELMET,
                NPCWrapper.EquipmentSlot.CHESTPLATE,
                NPCWrapper.EquipmentSlot.LEGGINGS,
                NPCWrapper.EquipmentSlot.BOOTS
        }) {
            ItemStack piece = wrapper.getEquipment(slot);
            if (piece != null && piece.getType() != Material.AIR) {
                armor.add(piece.clone());
            }
        }
        return armor;
    }

    /**
     * Adds a clone to the player's inventory and drops whatever did not fit at their location.
     * Returns true only if something was dropped; null or air adds nothing and returns false.
     */
    private boolean giveOrDrop(Player player, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item.clone());
        for (ItemStack drop : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
        return !overflow.isEmpty();
    }

    /**
     * Consumes the player's prompt with remove, so when several chat events reach this method for
     * one message only the first acts and the others find nothing. The chat message is cancelled,
     * and "cancel" in any letter case ends the prompt. The change itself runs on the main thread
     * via runTask, because chat events can arrive off the main thread.
     */
    private void handlePromptInput(Player player, String rawMessage, Cancellable event) {
        PendingPrompt prompt = pendingPrompts.remove(player.getUniqueId());
        if (prompt == null) {
            return;
        }
        event.setCancelled(true);
        // A null message becomes empty, which fails both the name check and the skin pattern.
        String input = rawMessage == null ? "" : rawMessage.trim();
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage(Config.getMessageWithPrefix("messages.editor.cancelled"));
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            if (prompt.type() == PromptType.RENAME) {
                applyNamePrompt(player, prompt.dummyId(), input);
            } else if (prompt.type() == PromptType.SKIN) {
                applySkinPrompt(player, prompt.dummyId(), input);
            }
        });
    }

    /**
     * Looks up Paper's AsyncChatEvent by name so the plugin still loads where it is missing. The
     * handler runs at HIGHEST and is registered with ignoreCancelled true, so chat already
     * cancelled by another plugin does not answer a prompt.
     */
    private void registerPaperAsyncChatBridge() {
        try {
            Class<?> asyncChatClass = Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClass = (Class<? extends Event>) asyncChatClass;
            Bukkit.getPluginManager().registerEvent(
                    eventClass,
                    this,
                    EventPriority.HIGHEST,
                    (listener, event) -> handlePaperAsyncChatEvent(event),
                    plugin,
                    true
            );
        } catch (ClassNotFoundException ignored) {
            // Spigot/Bukkit: AsyncPlayerChatEvent + PlayerChatEvent fallback handlers are used.
        }
    }

    private void handlePaperAsyncChatEvent(Event event) {
        if (!(event instanceof Cancellable cancellable)) {
            return;
        }
        Player player = extractPaperChatPlayer(event);
        // containsKey is checked before the message is read, so ordinary chat is never serialised;
        // the prompt itself is removed inside handlePromptInput.
        if (player == null || !pendingPrompts.containsKey(player.getUniqueId())) {
            return;
        }
        String message = extractPaperChatMessage(event);
        handlePromptInput(player, message, cancellable);
    }

    /**
     * Tries getPlayer() first and then player(); any reflection failure or non-Player result falls
     * through, ending in null.
     */
    private Player extractPaperChatPlayer(Object event) {
        try {
            Method getPlayer = event.getClass().getMethod("getPlayer");
            Object result = getPlayer.invoke(event);
            if (result instanceof Player player) {
                return player;
            }
        } catch (Exception ignored) {
        }
        // Paper API compatibility fallback for newer accessor style.
        try {
            Method playerMethod = event.getClass().getMethod("player");
            Object result = playerMethod.invoke(event);
            return result instanceof Player player ? player : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads message() as an Adventure component and turns it into plain text with
     * PlainTextComponentSerializer, all by reflection. A null component or any failure yields an
     * empty string, which both prompt handlers reject.
     */
    private String extractPaperChatMessage(Object event) {
        try {
            Method messageMethod = event.getClass().getMethod("message");
            Object component = messageMethod.invoke(event);
            if (component == null) {
                return "";
            }
            Class<?> serializerClass = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            Object serializer = serializerClass.getMethod("plainText").invoke(null);
            Object serialized = serializerClass.getMethod("serialize", Class.forName("net.kyori.adventure.text.Component"))
                    .invoke(serializer, component);
            return Objects.toString(serialized, "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Blank input is refused before any lookup. The raw input, & codes included, goes to
     * updateDummyName; the codes are translated only for the confirmation message.
     */
    private void applyNamePrompt(Player player, UUID dummyId, String input) {
        if (input.isBlank()) {
            player.sendMessage(Config.getMessageWithPrefix("messages.editor.invalid.name"));
            return;
        }
        DummyTracker tracker = dummyManager.getTracker(dummyId);
        if (tracker == null || tracker.getEntity() == null || !canManageDummy(player, tracker.getEntity())) {
            return;
        }
        boolean updated = dummyManager.updateDummyName(dummyId, input);
        if (updated) {
            player.sendMessage(Config.getMessageWithPrefix("messages.editor.updated.name")
                    .replace("{name}", ChatColor.translateAlternateColorCodes('&', input)));
        } else {
            player.sendMessage(Config.getMessageWithPrefix("messages.general.failed-remove"));
        }
    }

    /**
     * Accepts only 3 to 16 letters, digits or underscores, the Minecraft username form: "Steve_1"
     * passes, "ab" and "my skin" fail.
     */
    private void applySkinPrompt(Player player, UUID dummyId, String input) {
        if (!input.matches("^[A-Za-z0-9_]{3,16}$")) {
            player.sendMessage(Config.getMessageWithPrefix("messages.editor.invalid.skin"));
            return;
        }
        DummyTracker tracker = dummyManager.getTracker(dummyId);
        if (tracker == null || tracker.getEntity() == null || !canManageDummy(player, tracker.getEntity())) {
            return;
        }
        boolean updated = dummyManager.updateDummySkin(dummyId, input);
        if (updated) {
            player.sendMessage(Config.getMessageWithPrefix("messages.editor.updated.skin")
                    .replace("{skin}", input));
        } else {
            player.sendMessage(Config.getMessageWithPrefix("messages.general.failed-remove"));
        }
    }

    /**
     * An empty configured title falls back to the built-in default; getArmorEditorTitle does the
     * same for the armor editor.
     */
    private String getEditorTitle() {
        String title = Config.getMessage("messages.editor.title");
        return title.isEmpty() ? DEFAULT_EDITOR_TITLE : title;
    }

    private String getArmorEditorTitle() {
        String title = Config.getMessage("messages.editor.armor-title");
        return title.isEmpty() ? DEFAULT_ARMOR_EDITOR_TITLE : title;
    }

    /**
     * The flag goes by name, so this class names no WorldGuard type and servers without it never
     * load one. On refusal the player is told here, so callers only return.
     */
    private boolean deniedByWorldGuard(Player player, Location location, String flagName) {
        // When Config.isWorldGuardActive is false, WorldGuardFlags is never called and nothing is
        // denied.
        if (!Config.isWorldGuardActive || WorldGuardFlags.allows(player, location, flagName)) {
            return false;
        }
        player.sendMessage(Config.getMessageWithPrefix("messages.general.no-permission"));
        return true;
    }

    /**
     * True when the config allows non-owners (allow-non-owners-break, default false) or the player
     * owns the dummy; otherwise the not-owner message is sent and false returned, so callers only
     * return.
     */
    private boolean canManageDummy(Player player, Entity dummyEntity) {
        boolean allowNonOwner = plugin.getConfig().getBoolean("allow-non-owners-break", false);
        if (allowNonOwner || dummyManager.isOwner(dummyEntity, player)) {
            return true;
        }
        player.sendMessage(Config.getMessageWithPrefix("messages.general.not-owner"));
        return false;
    }
}
