// Stand-in for the WorldEdit 7 API: only what the plug-in calls.
package com.sk89q.worldedit.util;

/** Carries no position: the stand-in's region query knows only __global__. */
public class Location {
}
