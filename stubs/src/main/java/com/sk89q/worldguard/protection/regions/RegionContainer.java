// Stand-in for the WorldGuard 7 API: only what the plug-in calls.
package com.sk89q.worldguard.protection.regions;

public class RegionContainer {
    public RegionQuery createQuery() { return new RegionQuery(); }
}
