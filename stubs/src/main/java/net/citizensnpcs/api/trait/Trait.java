// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;

public abstract class Trait {
    protected NPC npc;

    public void linkToNPC(NPC npc) {
        this.npc = npc;
    }

    public void onSpawn() {
    }
}
