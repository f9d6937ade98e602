// Stand-in server: a player, either one who joined or the body of a Citizens NPC.
package standin.server;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Messages, action bars and titles to an online player are printed as "[to P] text",
 * "[actionbar P] text" and "[title P] title | subtitle"; an NPC body hears nothing.
 */
public final class StandInPlayer extends BaseEntity implements Player {
    static final double EYE_HEIGHT = 1.62;

    private final StandInServer server;
    private final boolean npcBody;
    private String name;
    private boolean online;
    private final StandInPlayerInventory inventory;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private StandInView openView;
    private double health = 20.0;

    StandInPlayer(StandInServer server, StandInWorld world, String name, UUID uuid, Location location, boolean npcBody) {
        super(world, EntityType.PLAYER, uuid, location);
        this.server = server;
        this.name = name;
        this.npcBody = npcBody;
        this.inventory = new StandInPlayerInventory(this);
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    public void setNpcName(String name) {
        this.name = name;
    }

    void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    StandInView openView() {
        return openView;
    }

    double getHealth() {
        return health;
    }

    void damage(double amount) {
        health = Math.max(0.0, health - amount);
    }

    private void tell(String channel, String text) {
        if (online) {
            server.print("[" + channel + " " + name + "] " + text);
        }
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return !npcBody && server.isOp(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permitted(name, isOp());
    }

    @Override
    public void sendMessage(String message) {
        tell("to", message);
    }

    @Override
    public void sendMessage(Component message) {
        tell("to", plain(message));
    }

    @Override
    public void sendActionBar(String message) {
        tell("actionbar", message);
    }

    @Override
    public void sendActionBar(Component message) {
        tell("actionbar", plain(message));
    }

    @Override
    public void sendTitle(String title, String subtitle) {
        tell("title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void showTitle(Title title) {
        tell("title", plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    @Override
    public Location getEyeLocation() {
        // Eye height stays 1.62 even while sneaking, where Paper lowers it to 1.27.
        return getLocation().add(0, EYE_HEIGHT, 0);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector direction = eye.getDirection();
        // The ray stops at the first point below y 64, as if everything under that height were
        // solid and nothing above it. For example, eyes at y 65.62 looking straight down hit the
        // block at y 63 after about 1.63 blocks, unlike Paper's ray trace of the real blocks.
        for (double t = 0; t <= maxDistance; t += 0.01) {
            double y = eye.getY() + direction.getY() * t;
            if (y < 64) {
                return world.getBlockAt((int) Math.floor(eye.getX() + direction.getX() * t), (int) Math.floor(y),
                        (int) Math.floor(eye.getZ() + direction.getZ() * t));
            }
        }
        return null;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Values are recomputed from the worn and held items on each read, but attack speed stays
        // 4.0 whatever is held, where Paper applies the held weapon's attack speed modifier (1.6
        // for a sword).
        return () -> switch (attribute) {
            case GENERIC_ATTACK_DAMAGE -> 1.0 + Armory.weaponBonus(inventory.getItemInMainHand());
            case GENERIC_ATTACK_SPEED -> 4.0;
            case GENERIC_ARMOR -> Armory.armor(inventory);
            case GENERIC_ARMOR_TOUGHNESS -> Armory.toughness(inventory);
        };
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        // No potion effects are ever reported, and swimming and sprinting always read false. The
        // damage-tick, AI, collision and sound calls are ignored, unlike Paper, which tracks or
        // applies them.
        return List.of();
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return false;
    }

    @Override
    public boolean isSwimming() {
        return false;
    }

    @Override
    public void setNoDamageTicks(int ticks) {
    }

    @Override
    public void setMaximumNoDamageTicks(int ticks) {
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
    }

    @Override
    public void setCollidable(boolean collidable) {
    }

    @Override
    public void setAI(boolean ai) {
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor != null ? cursor : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = StandInInventory.isEmpty(item) ? null : item.clone();
    }

    /** Null when empty. */
    ItemStack cursor() {
        return StandInInventory.isEmpty(cursor) ? null : cursor;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No InventoryOpenEvent is fired, so nothing can cancel the opening, unlike Paper. Closing
        // any previous view first still fires InventoryCloseEvent.
        openView = new StandInView((StandInInventory) inventory, this);
        tell("menu", "opened \"" + openView.getTitle() + "\"");
        return openView;
    }

    @Override
    public void closeInventory() {
        StandInView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        tell("menu", "closed \"" + view.getTitle() + "\"");
        server.callEvent(new InventoryCloseEvent(view));
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isSprinting() {
        return false;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
    }

    /** Nothing is drawn, so hiding a player changes nothing. */
    @Override
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public void updateInventory() {
    }
}
