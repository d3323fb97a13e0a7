// Stand-in for Minecraft 1.19's ChunkCoordIntPair: a chunk position.
package net.minecraft.world.level;

public class ChunkCoordIntPair {
    public final int x;
    public final int z;

    public ChunkCoordIntPair(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
