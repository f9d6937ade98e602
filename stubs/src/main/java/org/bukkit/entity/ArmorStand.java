// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setBasePlate(boolean basePlate);

    void setArms(boolean arms);

    void setSmall(boolean small);

    void setVisible(boolean visible);
}
