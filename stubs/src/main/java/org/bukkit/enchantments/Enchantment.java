// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment DAMAGE_ALL = new Enchantment("sharpness");

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() { return key; }
}
