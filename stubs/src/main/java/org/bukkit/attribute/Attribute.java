// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_ARMOR, GENERIC_ARMOR_TOUGHNESS, GENERIC_ATTACK_DAMAGE, GENERIC_ATTACK_SPEED
}
