/*
 * Parses a mode setting case-insensitively; null, empty or unrecognised text falls back to AUTO.
 */
package com.fennovo.playerDummies.npc;

public enum NPCMode {
    AUTO,
    CITIZENS,
    ARMORSTAND;

    public static NPCMode fromString(String mode) {
        if (mode == null || mode.isEmpty())
            return AUTO;

        try {
            return NPCMode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            return AUTO;
        }
    }

}
