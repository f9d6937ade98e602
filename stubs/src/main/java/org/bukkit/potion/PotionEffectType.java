// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType INCREASE_DAMAGE = new PotionEffectType();

    private PotionEffectType() {}
}
