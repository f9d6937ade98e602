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
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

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
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    void removeEntity(BaseEntity entity) {
        entities.remove(entity);
    }

    boolean contains(BaseEntity entity) {
        return entities.contains(entity);
    }

    /** The entities by number. */
    List<BaseEntity> entitiesByNumber() {
        List<BaseEntity> sorted = new ArrayList<>(entities);
        sorted.sort(Comparator.comparingInt(BaseEntity::getEntityId));
        return sorted;
    }

    BaseEntity entity(int number) {
        for (BaseEntity entity : entities) {
            if (entity.getEntityId() == number) {
                return entity;
            }
        }
        return null;
    }

    /** Citizens: a player body for an NPC, not an online player. */
    public StandInPlayer spawnNpcBody(String npcName, Location location) {
        StandInPlayer body = new StandInPlayer(server, this, npcName, UUID.randomUUID(), location, true);
        addEntity(body);
        return body;
    }

    ArrowEntity spawnArrow(Location location, ProjectileSource shooter) {
        ArrowEntity arrow = new ArrowEntity(this, location, shooter);
        addEntity(arrow);
        return arrow;
    }

    /** STONE below y=63, GRASS_BLOCK at y=63, AIR above. */
    public StandInBlock getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** Every player in the world, NPC bodies included. */
    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (BaseEntity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Entities whose position lies in the box of half-sizes x, y, z around the location. */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (BaseEntity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemEntity dropped = new ItemEntity(this, location, item.clone());
        addEntity(dropped);
        return dropped;
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(Location location) {
        return CompletableFuture.completedFuture(location.getChunk());
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new StandInChunk(x, z);
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
