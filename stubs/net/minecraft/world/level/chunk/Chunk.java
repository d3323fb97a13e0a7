// Stand-in for Minecraft 1.19's net.minecraft.world.level.chunk.Chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkCoordIntPair;

public class Chunk {
    public final ChunkCoordIntPair pos;

    public Chunk(ChunkCoordIntPair pos) {
        this.pos = pos;
    }
}
