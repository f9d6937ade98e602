// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package net.citizensnpcs.api.trait.trait;

import java.util.EnumMap;
import java.util.Map;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** What the NPC wears and holds; it dresses the body now and on every spawn. */
public class Equipment extends Trait {
    public enum EquipmentSlot {
        HAND, HELMET, CHESTPLATE, LEGGINGS, BOOTS, OFF_HAND
    }

    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public void set(EquipmentSlot slot, ItemStack item) {
        if (item == null) {
            items.remove(slot);
        } else {
            items.put(slot, item.clone());
        }
        dress(slot);
    }

    @Override
    public void onSpawn() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            dress(slot);
        }
    }

    private void dress(EquipmentSlot slot) {
        // Only player bodies are dressed here; Citizens also equips other living entities.
        if (npc == null || !(npc.getEntity() instanceof Player body)) {
            return;
        }
        PlayerInventory inventory = body.getInventory();
        ItemStack item = items.get(slot);
        switch (slot) {
            case HAND -> inventory.setItemInMainHand(item);
            case HELMET -> inventory.setHelmet(item);
            case CHESTPLATE -> inventory.setChestplate(item);
            case LEGGINGS -> inventory.setLeggings(item);
            case BOOTS -> inventory.setBoots(item);
            case OFF_HAND -> inventory.setItemInOffHand(item);
        }
    }
}
