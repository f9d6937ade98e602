// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package standin.citizens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;

import standin.server.StandInPlayer;
import standin.server.StandInWorld;

/** NPC must stay the first interface: the plug-in looks up deregister by it. */
public class StandInNPC implements NPC {
    private final StandInNPCRegistry registry;
    private final int id;
    private final Map<Class<?>, Trait> traits = new LinkedHashMap<>();
    private String name;
    private StandInPlayer body;
    private Location storedLocation;

    StandInNPC(StandInNPCRegistry registry, int id, String name) {
        this.registry = registry;
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        if (body != null) {
            body.setNpcName(name);
        }
    }

    @Override
    public <T extends Trait> T getOrAddTrait(Class<T> traitClass) {
        Trait trait = traits.get(traitClass);
        if (trait == null) {
            try {
                trait = traitClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create trait " + traitClass.getName(), e);
            }
            trait.linkToNPC(this);
            traits.put(traitClass, trait);
        }
        return traitClass.cast(trait);
    }

    @Override
    public boolean spawn(Location location) {
        if (isSpawned()) {
            return false;
        }
        // No NPCSpawnEvent is fired here, so nothing can cancel the spawn, unlike Citizens.
        body = ((StandInWorld) location.getWorld()).spawnNpcBody(name, location);
        storedLocation = location.clone();
        for (Trait trait : traits.values()) {
            trait.onSpawn();
        }
        return true;
    }

    @Override
    public boolean despawn() {
        if (body == null) {
            return false;
        }
        storedLocation = body.getLocation();
        body.remove();
        body = null;
        return true;
    }

    @Override
    public void destroy() {
        registry.deregister(this);
    }

    @Override
    public boolean isSpawned() {
        return body != null && body.isValid();
    }

    @Override
    public Entity getEntity() {
        return body;
    }

    @Override
    public Location getStoredLocation() {
        if (isSpawned()) {
            return body.getLocation();
        }
        return storedLocation == null ? null : storedLocation.clone();
    }

    @Override
    public void teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (isSpawned()) {
            body.teleport(location);
        } else {
            storedLocation = location.clone();
        }
    }

    /** The stand-in's NPC bodies take damage events either way. */
    @Override
    public void setProtected(boolean isProtected) {
    }

    /**
     * An empty body, so traits are never run. In Citizens, update runs each attached trait.
     */
    @Override
    public void update() {
    }
}
