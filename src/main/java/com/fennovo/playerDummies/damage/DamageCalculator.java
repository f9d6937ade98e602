package com.fennovo.playerDummies.damage;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;

public final class DamageCalculator {

    private DamageCalculator() {}

    /**
     * Damage the dummy would really take from a hit. Armor and toughness reduce player hits the
     * vanilla way; any other cause, or a body without attributes, gets baseDamage unchanged.
     */
    public static double calculateDamage(Entity dummy, double baseDamage, EntityDamageEvent.DamageCause cause) {
        if (!(dummy instanceof LivingEntity living)) return baseDamage;
        if (cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && cause != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK
                && cause != EntityDamageEvent.DamageCause.PROJECTILE) {
            return baseDamage;
        }

        double armor = attributeValue(living, Attribute.GENERIC_ARMOR);
        double toughness = attributeValue(living, Attribute.GENERIC_ARMOR_TOUGHNESS);
        // For example, 7.0 damage on full diamond (20 armor, 8 toughness) gives
        // 7 x (1 - max(4, 18.25) / 25) = 1.89.
        double effectiveArmor = Math.min(20.0, Math.max(armor / 5.0, armor - 4.0 * baseDamage / (toughness + 8.0)));
        return baseDamage * (1.0 - effectiveArmor / 25.0);
    }

    private static double attributeValue(LivingEntity living, Attribute attribute) {
        AttributeInstance instance = living.getAttribute(attribute);
        return instance != null ? instance.getValue() : 0.0;
    }
}
