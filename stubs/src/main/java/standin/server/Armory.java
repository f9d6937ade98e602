// Stand-in server: vanilla attack bonus of weapons and armor points of armor.
package standin.server;

import org.bukkit.inventory.ItemStack;

final class Armory {
    private Armory() {}

    /** Added to the base attack damage 1 while held. */
    static double weaponBonus(ItemStack item) {
        if (item == null) {
            return 0;
        }
        return switch (item.getType()) {
            case WOODEN_SWORD -> 3;
            case STONE_SWORD -> 4;
            case IRON_SWORD -> 5;
            case DIAMOND_SWORD -> 6;
            case NETHERITE_SWORD -> 7;
            case DIAMOND_AXE -> 8;
            default -> 0;
        };
    }

    static double armor(StandInPlayerInventory inventory) {
        return points(inventory.getHelmet(), "HELMET", 0) + points(inventory.getChestplate(), "CHESTPLATE", 1)
                + points(inventory.getLeggings(), "LEGGINGS", 2) + points(inventory.getBoots(), "BOOTS", 3);
    }

    static double toughness(StandInPlayerInventory inventory) {
        return toughness(inventory.getHelmet(), "HELMET") + toughness(inventory.getChestplate(), "CHESTPLATE")
                + toughness(inventory.getLeggings(), "LEGGINGS") + toughness(inventory.getBoots(), "BOOTS");
    }

    /** piece 0-3: helmet, chestplate, leggings, boots; only a piece worn in its own slot counts. */
    private static double points(ItemStack item, String slot, int piece) {
        if (item == null || !item.getType().name().endsWith("_" + slot)) {
            return 0;
        }
        String tier = item.getType().name().substring(0, item.getType().name().indexOf('_'));
        int[] values = switch (tier) {
            case "LEATHER" -> new int[]{1, 3, 2, 1};
            case "GOLDEN" -> new int[]{2, 5, 3, 1};
            case "CHAINMAIL" -> new int[]{2, 5, 4, 1};
            case "IRON" -> new int[]{2, 6, 5, 2};
            case "DIAMOND", "NETHERITE" -> new int[]{3, 8, 6, 3};
            case "TURTLE" -> new int[]{2, 0, 0, 0};
            default -> new int[4];
        };
        return values[piece];
    }

    private static double toughness(ItemStack item, String slot) {
        if (item == null || !item.getType().name().endsWith("_" + slot)) {
            return 0;
        }
        String name = item.getType().name();
        return name.startsWith("DIAMOND_") ? 2 : name.startsWith("NETHERITE_") ? 3 : 0;
    }
}
