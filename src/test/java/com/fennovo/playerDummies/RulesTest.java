/*
 * Checks rules that need no server: DamageCalculator's armor formula against proxy bodies, and
 * PlayerDummies' private version comparison, reached by reflection, together with its chat
 * formatting.
 */
package com.fennovo.playerDummies;

import com.fennovo.playerDummies.damage.DamageCalculator;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {

    /**
     * For 100 damage on 20 armor with no toughness, 20 - 400 / 8 = -30, so the fifth, 4, wins. For
     * 1 damage on 30 armor, 30 - 4 / 8 = 29.5 is cut to 20, so 1 x (1 - 20 / 25) = 0.2.
     */
    @Test
    void armorReducesPlayerHitsTheVanillaWay() {
        // Toughness lowers the armor that heavy hits break through.
        assertEquals(7.0 * (1 - 18.25 / 25), DamageCalculator.calculateDamage(body(20, 8), 7.0, DamageCause.ENTITY_ATTACK), 1e-9);
        // A very heavy hit still meets a fifth of the armor.
        assertEquals(100.0 * (1 - 4.0 / 25), DamageCalculator.calculateDamage(body(20, 0), 100.0, DamageCause.PROJECTILE), 1e-9);
        // Armor counts at most 20 points.
        assertEquals(0.2, DamageCalculator.calculateDamage(body(30, 0), 1.0, DamageCause.ENTITY_SWEEP_ATTACK), 1e-9);
        // With no armor both terms are 0, and the damage is unchanged.
        assertEquals(1.0, DamageCalculator.calculateDamage(body(0, 0), 1.0, DamageCause.ENTITY_ATTACK), 1e-9);
    }

    @Test
    void otherCausesAndBodiesWithoutArmorTakeTheBaseDamage() {
        // FALL is not one of the three hit causes, so even full armor is ignored.
        assertEquals(7.0, DamageCalculator.calculateDamage(body(20, 8), 7.0, DamageCause.FALL));
        // This body implements only Entity, not LivingEntity, so the calculator returns the base
        // damage before reading any attribute.
        Entity plain = (Entity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Entity.class}, (p, m, a) -> null);
        assertEquals(7.0, DamageCalculator.calculateDamage(plain, 7.0, DamageCause.ENTITY_ATTACK));
    }

    @Test
    void onlyANewerRemoteVersionCounts() throws Exception {
        // The comparison is private and static, so it is invoked with a null receiver.
        Method newer = PlayerDummies.class.getDeclaredMethod("isRemoteVersionNewer", String.class, String.class);
        newer.setAccessible(true);
        // Parts compare as numbers: 10 beats 9, though it sorts lower as text; a leading v is
        // accepted.
        assertTrue((Boolean) newer.invoke(null, "1.9.5", "1.10.0"));
        assertTrue((Boolean) newer.invoke(null, "1.0.0", "v1.0.1"));
        // Equal, older or unreadable remote versions do not count as newer.
        assertFalse((Boolean) newer.invoke(null, "1.0.0", "1.0"));
        assertFalse((Boolean) newer.invoke(null, "2.0.0", "1.99.99"));
        assertFalse((Boolean) newer.invoke(null, "1.0.0", "not a version"));
        // 2.1 gains the v and a zero third part.
        assertEquals("v2.1.0", PlayerDummies.formatVersionForChat("2.1"));
    }

    /**
     * Proxy body: getAttribute yields an instance whose getValue is armor for GENERIC_ARMOR and
     * toughness for any other attribute; every other method returns null.
     */
    private LivingEntity body(double armor, double toughness) {
        return (LivingEntity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{LivingEntity.class}, (proxy, method, args) -> {
            if (!method.getName().equals("getAttribute")) return null;
            double value = args[0] == Attribute.GENERIC_ARMOR ? armor : toughness;
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AttributeInstance.class},
                    (p, m, a) -> m.getName().equals("getValue") ? value : null);
        });
    }
}
