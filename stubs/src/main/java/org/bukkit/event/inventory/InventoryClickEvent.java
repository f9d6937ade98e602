// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final int slot;
    private final Inventory clickedInventory;
    private final boolean shiftClick;

    public InventoryClickEvent(InventoryView view, int rawSlot, int slot, Inventory clickedInventory, boolean shiftClick) {
        super(view);
        this.rawSlot = rawSlot;
        this.slot = slot;
        this.clickedInventory = clickedInventory;
        this.shiftClick = shiftClick;
    }

    public int getRawSlot() { return rawSlot; }

    public Inventory getClickedInventory() { return clickedInventory; }

    /**
     * Reads the clicked inventory at slot, so a null clicked inventory throws here where Paper
     * gives null.
     */
    public ItemStack getCurrentItem() { return clickedInventory.getItem(slot); }

    public void setCurrentItem(ItemStack item) { clickedInventory.setItem(slot, item); }

    public ItemStack getCursor() { return getView().getPlayer().getItemOnCursor(); }

    public boolean isShiftClick() { return shiftClick; }
}
