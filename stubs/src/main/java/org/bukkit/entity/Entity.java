// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    void remove();

    boolean isValid();

    boolean isDead();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    void setFireTicks(int ticks);

    float getFallDistance();

    boolean isOnGround();

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);

    void setInvulnerable(boolean flag);

    void setGravity(boolean gravity);

    void setPersistent(boolean persistent);

    PersistentDataContainer getPersistentDataContainer();
}
