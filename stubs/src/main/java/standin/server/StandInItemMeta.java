// Stand-in server: the meta of an item stack (name, lore, flags, data).
package standin.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final StandInDataContainer data = new StandInDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public StandInDataContainer data() {
        return data;
    }

    /**
     * Bukkit's ItemMeta copies itself through clone(); this stub offers copy() instead, which
     * gives the copy its own lore list, flag set and data container.
     */
    public StandInItemMeta copy() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.flags.addAll(flags);
        copy.data.putAll(data);
        return copy;
    }

    public boolean isEmpty() {
        return !hasDisplayName() && !hasLore() && flags.isEmpty() && data.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && flags.equals(m.flags) && data.equals(m.data);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", flags=" + flags + ", data=" + data + "}";
    }
}
