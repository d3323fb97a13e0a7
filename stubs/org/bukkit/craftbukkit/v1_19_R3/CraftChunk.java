// Stand-in for CraftBukkit's CraftChunk: a loaded chunk of a stand-in world.
package org.bukkit.craftbukkit.v1_19_R3;

import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Only three getters, while CraftBukkit's chunk also serves blocks and entities.
 */
public class CraftChunk implements Chunk {
    private final World world;
    private final int x;
    private final int z;

    public CraftChunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }
}
