// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package net.citizensnpcs.api.npc;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface NPC {
    int getId();

    String getName();

    /** Also renames the body when spawned. */
    void setName(String name);

    /** The trait of that class, created and attached the first time. */
    <T extends Trait> T getOrAddTrait(Class<T> trait);

    /** Puts a player body into the world; false when already spawned. */
    boolean spawn(Location location);

    boolean despawn();

    /** Despawns and deregisters. */
    void destroy();

    boolean isSpawned();

    /** The body, null when not spawned. */
    Entity getEntity();

    /** Where the body is, or was last. */
    Location getStoredLocation();

    void teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    void setProtected(boolean isProtected);

    void update();
}
