// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageModifier {
        BASE
    }

    public enum DamageCause {
        ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, FALL
    }

    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
    private final DamageCause cause;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        modifiers.put(DamageModifier.BASE, damage);
    }

    public DamageCause getCause() { return cause; }

    /** The BASE damage. */
    public double getDamage() { return getDamage(DamageModifier.BASE); }

    public double getDamage(DamageModifier type) {
        return modifiers.getOrDefault(type, 0.0);
    }

    public void setDamage(double damage) { modifiers.put(DamageModifier.BASE, damage); }

    /** The sum of all modifiers. */
    public double getFinalDamage() {
        double sum = 0;
        for (double value : modifiers.values()) {
            sum += value;
        }
        return sum;
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
