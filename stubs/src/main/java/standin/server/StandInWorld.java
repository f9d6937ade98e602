// Stand-in server: the one flat world, solid below y=64, every chunk loaded.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Imitates a Bukkit world by keeping all spawned entities in one copy-on-write list, which the
 * entity, player and nearby-entity queries all read.
 */
public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final List<BaseEntity> entities = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextEntityId = new AtomicInteger(1);

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    int nextEntityId() {
        return nextEntityId.getAndIncrement();
    }

    Location spawn() {
        return new Location(this, 0.5, 64, 0.5);
    }

    void addEntity(BaseEntity entity) {
        entities.add(entity);
    }

    void removeEntity(BaseEntity entity) {
        entities.remove(entity);
    }

    boolean contains(BaseEntity entity) {
        return entities.contains(entity);
    }

    List<BaseEntity> entitiesByNumber() {
        return entities.stream().sorted(Comparator.comparingInt(BaseEntity::getEntityId)).toList();
    }

    BaseEntity entity(int number) {
        return entities.stream().filter(entity -> entity.getEntityId() == number).findFirst().orElse(null);
    }

    private <T extends BaseEntity> T spawned(T entity) {
        addEntity(entity);
        return entity;
    }

    public StandInPlayer spawnNpcBody(String npcName, Location location) {
        return spawned(new StandInPlayer(server, this, npcName, UUID.randomUUID(), location, true));
    }

    ArrowEntity spawnArrow(Location location, ProjectileSource shooter) {
        return spawned(new ArrowEntity(this, location, shooter));
    }

    Block getBlockAt(int x, int y, int z) {
        return () -> new Location(this, x, y, z);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** NPC bodies included. */
    @Override
    public List<Player> getPlayers() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    /**
     * Every entity here, items and arrows included, gets the player-sized box, whereas the server
     * uses each entity type's own size.
     */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (BaseEntity entity : entities) {
            Location at = entity.getLocation();
            // As on the server, an entity counts when its box (0.6 wide, 1.8 high) reaches into this one.
            if (Math.abs(at.getX() - location.getX()) <= x + 0.3 && at.getY() - location.getY() <= y
                    && location.getY() - at.getY() <= y + 1.8 && Math.abs(at.getZ() - location.getZ()) <= z + 0.3) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    /**
     * Plays nothing, whereas the server sends the sound to players near the location.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Puts the copy exactly at the location, whereas the server's natural drop adds a small random
     * offset.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return spawned(new ItemEntity(this, location, item.clone()));
    }

    /**
     * Completes at once, whereas on the server the future may complete later, after the chunk
     * loads.
     */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(Location location) {
        return CompletableFuture.completedFuture(location.getChunk());
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new Chunk() {
            @Override
            public int getX() {
                return x;
            }

            @Override
            public int getZ() {
                return z;
            }

            @Override
            public boolean isLoaded() {
                return true;
            }
        };
    }

    static final class ItemEntity extends BaseEntity implements Item {
        private final ItemStack stack;

        ItemEntity(StandInWorld world, Location location, ItemStack stack) {
            super(world, EntityType.DROPPED_ITEM, UUID.randomUUID(), location);
            this.stack = stack;
        }

        ItemStack getItemStack() {
            return stack;
        }

        @Override
        public String getName() {
            return "Item";
        }
    }

    static final class ArrowEntity extends BaseEntity implements Projectile {
        private final ProjectileSource shooter;

        ArrowEntity(StandInWorld world, Location location, ProjectileSource shooter) {
            super(world, EntityType.ARROW, UUID.randomUUID(), location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public String getName() {
            return "Arrow";
        }
    }
}
