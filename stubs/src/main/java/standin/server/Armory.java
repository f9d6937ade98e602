// Stand-in server: vanilla attack bonus of weapons and armor points of armor.
package standin.server;

import org.bukkit.inventory.ItemStack;

final class Armory {
    private static final String[] SLOTS = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};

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
            // Other axes, tridents and the remaining weapons add nothing here, though vanilla
            // gives them attack damage.
            default -> 0;
        };
    }

    static double armor(StandInPlayerInventory inventory) {
        return sum(inventory, true);
    }

    static double toughness(StandInPlayerInventory inventory) {
        return sum(inventory, false);
    }

    /** Only a piece worn in its own slot counts. */
    private static double sum(StandInPlayerInventory inventory, boolean armor) {
        ItemStack[] worn = {inventory.getHelmet(), inventory.getChestplate(), inventory.getLeggings(), inventory.getBoots()};
        double sum = 0;
        for (int piece = 0; piece < SLOTS.length; piece++) {
            String name = worn[piece] == null ? "" : worn[piece].getType().name();
            if (!name.endsWith(SLOTS[piece])) {
                continue;
            }
            String tier = name.substring(0, name.indexOf('_'));
            if (armor) {
                int[] points = switch (tier) {
                    case "LEATHER" -> new int[]{1, 3, 2, 1};
                    case "GOLDEN" -> new int[]{2, 5, 3, 1};
                    case "CHAINMAIL" -> new int[]{2, 5, 4, 1};
                    case "IRON" -> new int[]{2, 6, 5, 2};
                    case "DIAMOND", "NETHERITE" -> new int[]{3, 8, 6, 3};
                    case "TURTLE" -> new int[]{2, 0, 0, 0};
                    default -> new int[4];
                };
                sum += points[piece];
            } else {
                sum += tier.equals("DIAMOND") ? 2 : tier.equals("NETHERITE") ? 3 : 0;
            }
        }
        return sum;
    }
}
