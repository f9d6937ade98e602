// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageModifier {
        BASE
    }

    public enum DamageCause {
        ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, FALL
    }

    private final DamageCause cause;
    /** The BASE modifier, the only one the stand-in has. */
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }

    public double getDamage() { return damage; }

    public double getDamage(DamageModifier type) { return type == DamageModifier.BASE ? damage : 0.0; }

    public void setDamage(double damage) { this.damage = damage; }

    /**
     * Returns the base damage alone; Paper sums every modifier, so armour and effects lower it
     * there.
     */
    public double getFinalDamage() { return damage; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
