// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

import standin.citizens.CitizensStandIn;

public final class CitizensAPI {
    private CitizensAPI() {}

    public static NPCRegistry getNPCRegistry() {
        return CitizensStandIn.registry();
    }
}
