// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package standin.citizens;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

/** NPCs are not saved: each server starts with an empty registry. */
public class CitizensStandIn extends JavaPlugin {
    private static StandInNPCRegistry registry = new StandInNPCRegistry();

    public static StandInNPCRegistry registry() {
        return registry;
    }

    public static void reset() {
        registry = new StandInNPCRegistry();
    }

    /** "npc=ID skin=NAME" for an NPC's body, else null. */
    public static String describe(Entity entity) {
        NPC npc = registry.getNPC(entity);
        if (npc == null) {
            return null;
        }
        String skin = npc.getOrAddTrait(SkinTrait.class).getSkinName();
        return "npc=" + npc.getId() + " skin=" + (skin == null || skin.isEmpty() ? "-" : skin);
    }
}
