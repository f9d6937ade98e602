// Stand-in for the WorldEdit 7 API: only what the plug-in calls.
package com.sk89q.worldedit.util;

/** A WorldEdit location; the stand-in only carries it to the region query. */
public class Location {
    private final double x;
    private final double y;
    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
