// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_ATTACK_STRONG, ENTITY_PLAYER_HURT
}
