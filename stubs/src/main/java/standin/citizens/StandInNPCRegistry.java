// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package standin.citizens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class StandInNPCRegistry implements NPCRegistry {
    private final List<NPC> npcs = new ArrayList<>();
    private int nextId;

    @Override
    public NPC createNPC(EntityType type, String name) {
        // The entity type is ignored: every NPC here gets a player body when spawned, unlike
        // Citizens, which spawns the requested type.
        NPC npc = new StandInNPC(this, nextId++, name);
        npcs.add(npc);
        return npc;
    }

    @Override
    public boolean isNPC(Entity entity) {
        return getNPC(entity) != null;
    }

    @Override
    public NPC getNPC(Entity entity) {
        for (NPC npc : npcs) {
            if (entity != null && npc.getEntity() == entity) {
                return npc;
            }
        }
        return null;
    }

    @Override
    public void deregister(NPC npc) {
        npc.despawn();
        npcs.remove(npc);
    }

    /** Over a copy, so NPCs may be destroyed meanwhile. */
    @Override
    public Iterator<NPC> iterator() {
        return new NPCIterator(new ArrayList<>(npcs));
    }

    /** Public, so hasNext and next can be called by reflection. */
    public static class NPCIterator implements Iterator<NPC> {
        private final List<NPC> npcs;
        private int index;

        NPCIterator(List<NPC> npcs) {
            this.npcs = npcs;
        }

        @Override
        public boolean hasNext() {
            return index < npcs.size();
        }

        @Override
        public NPC next() {
            return npcs.get(index++);
        }
    }
}
