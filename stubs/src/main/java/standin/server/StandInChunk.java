// Stand-in server: a chunk of the flat world; all are loaded.
package standin.server;

import org.bukkit.Chunk;

public record StandInChunk(int x, int z) implements Chunk {
    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }
}
