// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.potion;

public final class PotionEffect {
    private final PotionEffectType type;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int amplifier) {
        this.type = type;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }

    public int getAmplifier() { return amplifier; }
}
