// Stand-in server: a menu a player has open, above the player's own inventory.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandInView extends InventoryView {
    private final StandInInventory top;
    private final StandInPlayer player;

    StandInView(StandInInventory top, StandInPlayer player) {
        this.top = top;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    String getTitle() {
        return top.getTitle();
    }
}
