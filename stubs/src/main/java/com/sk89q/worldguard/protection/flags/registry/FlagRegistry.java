// Stand-in for the WorldGuard 7 API: only what the plug-in calls.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

public interface FlagRegistry {
    /** IllegalStateException once WorldGuard is enabled, or for a name already taken. */
    void register(Flag<?> flag);

    Flag<?> get(String name);
}
