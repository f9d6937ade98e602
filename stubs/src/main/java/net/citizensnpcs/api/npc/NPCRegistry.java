// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface NPCRegistry extends Iterable<NPC> {
    /** The stand-in makes every NPC a player. */
    NPC createNPC(EntityType type, String name);

    boolean isNPC(Entity entity);

    NPC getNPC(Entity entity);

    void deregister(NPC npc);
}
