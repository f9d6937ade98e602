// Stand-in server: what every entity of the stand-in world has.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** Entities have a number (counting up per server), a UUID and a location; they hear no messages and never move by themselves. */
public abstract class BaseEntity implements Entity {
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    final StandInWorld world;
    private Location location;
    private final StandInDataContainer data = new StandInDataContainer();
    boolean removed;

    BaseEntity(StandInWorld world, EntityType type, UUID uuid, Location location) {
        this.world = world;
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
        this.id = world.nextEntityId();
    }

    public int getEntityId() {
        return id;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean teleport(Location location) {
        // No teleport event is fired and the move always succeeds. Paper fires PlayerTeleportEvent
        // for players, and that event can cancel it.
        this.location = location.clone();
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        nearby.remove(this);
        return nearby;
    }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public boolean isValid() {
        return !isDead() && world.contains(this);
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public Vector getVelocity() {
        // Velocity is always zero here, and setVelocity, setFireTicks, setGravity and the
        // custom-name setters are ignored, unlike Paper, which applies them.
        return new Vector(0, 0, 0);
    }

    @Override
    public void setVelocity(Vector velocity) {
    }

    @Override
    public void setFireTicks(int ticks) {
    }

    @Override
    public float getFallDistance() {
        return 0f;
    }

    @Override
    public boolean isOnGround() {
        // Always true, and fall distance stays 0, where Paper reports the entity's real state.
        return true;
    }

    @Override
    public void setCustomName(String name) {
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
    }

    @Override
    public void setInvulnerable(boolean flag) {
    }

    @Override
    public void setGravity(boolean gravity) {
    }

    @Override
    public void setPersistent(boolean persistent) {
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    StandInDataContainer data() {
        return data;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }
}
