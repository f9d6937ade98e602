// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment DAMAGE_ALL = new Enchantment();

    private Enchantment() {}
}
