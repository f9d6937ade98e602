// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package standin.citizens;

import java.util.Iterator;
import java.util.List;

import net.citizensnpcs.api.npc.NPC;

/** Public, so hasNext and next can be called by reflection. */
public class NPCIterator implements Iterator<NPC> {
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
