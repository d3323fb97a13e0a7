// Stand-in for Minecraft 1.19's LightEngineLayerEventListener: one kind of light of a world.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.chunk.NibbleArray;

public interface LightEngineLayerEventListener {
    /** The light levels of one section of the chunk, 0 the lowest. */
    NibbleArray a(ChunkCoordIntPair pos, int section);
}
