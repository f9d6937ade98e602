// Stand-in for the WorldGuard 7 API: only what the plug-in calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

import standin.worldguard.WorldGuardStandIn;

public class RegionQuery {
    /** True when every flag allows: its value on __global__, else its default. */
    public boolean testState(Location location, RegionAssociable associable, StateFlag... flags) {
        for (StateFlag flag : flags) {
            StateFlag.State value = WorldGuardStandIn.globalValue(flag);
            if (value == null) {
                value = flag.getDefault();
            }
            if (value != StateFlag.State.ALLOW) {
                return false;
            }
        }
        return true;
    }
}
