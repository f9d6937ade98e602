// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package net.citizensnpcs.api.npc;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface NPC {
    int getId();

    void setName(String name);

    <T extends Trait> T getOrAddTrait(Class<T> trait);

    boolean spawn(Location location);

    boolean despawn();

    void destroy();

    boolean isSpawned();

    Entity getEntity();

    Location getStoredLocation();

    void teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    void setProtected(boolean isProtected);

    void update();
}
