// Stand-in server: a block of the flat world.
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    @Override
    public String toString() {
        return "Block{" + getType() + " at " + x + "," + y + "," + z + "}";
    }
}
