/*
 * Registers three WorldGuard state flags for placing, breaking and damaging dummies, and checks a
 * named flag for a player at a location. register fills the static fields, which stay null until
 * it runs. allows looks flags up by name in the registry rather than through those fields.
 */
package com.fennovo.playerDummies.expansion;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class WorldGuardFlags {
    public static StateFlag USE_DUMMY_PLACE;
    public static StateFlag USE_DUMMY_BREAK;
    public static StateFlag USE_DUMMY_DAMAGE;

    private WorldGuardFlags() {}

    public static void register() {
        FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
        USE_DUMMY_PLACE = registerState(registry, "use-dummy-place");
        USE_DUMMY_BREAK = registerState(registry, "use-dummy-break");
        USE_DUMMY_DAMAGE = registerState(registry, "use-dummy-damage");
    }

    /**
     * If a StateFlag with this name is already registered, it is reused, so calling register more
     * than once does not create a second flag.
     */
    private static StateFlag registerState(FlagRegistry registry, String name) {
        Flag<?> existing = registry.get(name);
        if (existing instanceof StateFlag flag) {
            return flag;
        }
        // With a default of true, the action is allowed wherever a region does not set the flag.
        StateFlag created = new StateFlag(name, true);
        registry.register(created);
        return created;
    }

    /**
     * WorldGuard's own answer for the player at the location. Callers reach this only while
     * Config.isWorldGuardActive is set, so servers without WorldGuard never load this class.
     */
    public static boolean allows(Player player, Location location, String flagName) {
        // The registry entry is cast to StateFlag, so the name passed in must refer to a state
        // flag.
        StateFlag flag = (StateFlag) WorldGuard.getInstance().getFlagRegistry().get(flagName);
        return WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
                .testState(BukkitAdapter.adapt(location), WorldGuardPlugin.inst().wrapPlayer(player), flag);
    }
}
