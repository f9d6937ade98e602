// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface NPCRegistry extends Iterable<NPC> {
    /** A new, not yet spawned NPC; the stand-in makes every NPC a player. */
    NPC createNPC(EntityType type, String name);

    boolean isNPC(Entity entity);

    /** The NPC whose body the entity is, else null. */
    NPC getNPC(Entity entity);

    /** Despawns the NPC and forgets it. */
    void deregister(NPC npc);
}
