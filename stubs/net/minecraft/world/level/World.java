// Stand-in for Minecraft 1.19's net.minecraft.world.level.World.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.Chunk;

public abstract class World {
    /**
     * Unlike the real world, this returns a new chunk on each call and neither loads nor caches
     * it.
     */
    public Chunk getChunkAt(int x, int z) {
        return new Chunk(new ChunkCoordIntPair(x, z));
    }
}
