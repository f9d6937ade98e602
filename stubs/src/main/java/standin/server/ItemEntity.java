// Stand-in server: an item stack lying on the ground.
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class ItemEntity extends BaseEntity implements Item {
    private final ItemStack stack;

    ItemEntity(StandInWorld world, Location location, ItemStack stack) {
        super(world, EntityType.DROPPED_ITEM, UUID.randomUUID(), location);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public String getName() {
        return "Item";
    }
}
