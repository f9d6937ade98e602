// Stand-in for the WorldGuard 7 API: only what the plug-in calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.association.RegionAssociable;

public class LocalPlayer implements RegionAssociable {
}
