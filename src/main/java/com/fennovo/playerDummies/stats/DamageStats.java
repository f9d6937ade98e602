/*
 * Keeps each player's most recent formatted damage string in a concurrent map, and returns "0" for
 * players who have no entry.
 */
package com.fennovo.playerDummies.stats;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DamageStats {
    private static final Map<UUID, String> LAST_DAMAGE = new ConcurrentHashMap<>();

    private DamageStats() {}

    public static void setLastDamage(UUID playerId, String value) {
        LAST_DAMAGE.put(playerId, value);
    }

    public static String getLastDamage(UUID playerId) {
        return LAST_DAMAGE.getOrDefault(playerId, "0");
    }
}
