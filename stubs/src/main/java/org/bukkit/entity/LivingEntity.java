// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {
    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    EntityEquipment getEquipment();

    Collection<PotionEffect> getActivePotionEffects();

    boolean hasPotionEffect(PotionEffectType type);

    boolean isSwimming();

    void setNoDamageTicks(int ticks);

    void setMaximumNoDamageTicks(int ticks);

    void setRemoveWhenFarAway(boolean remove);

    void setCollidable(boolean collidable);

    void setAI(boolean ai);
}
