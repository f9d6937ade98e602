// Stand-in for the WorldGuard 7 API: only what the plug-in calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import standin.worldguard.WorldGuardStandIn;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();

    private WorldGuard() {}

    public static WorldGuard getInstance() { return INSTANCE; }

    /**
     * Served by WorldGuardStandIn, not a registry this instance holds.
     */
    public FlagRegistry getFlagRegistry() { return WorldGuardStandIn.flagRegistry(); }

    public WorldGuardPlatform getPlatform() { return WorldGuardStandIn.platform(); }
}
