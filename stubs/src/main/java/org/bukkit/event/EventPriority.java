// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
