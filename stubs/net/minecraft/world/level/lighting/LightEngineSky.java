// Stand-in for Minecraft 1.19's LightEngineSky: the sky light of each section of each chunk, full
// (15) until something sets it lower.
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.chunk.NibbleArray;

public class LightEngineSky implements LightEngineLayerEventListener {
    /** Light sections of a 1.19 chunk: 24 for the blocks, one below and one above. */
    public static final int SECTIONS = 26;

    private final Map<Long, NibbleArray[]> chunks = new ConcurrentHashMap<>();

    @Override
    public NibbleArray a(ChunkCoordIntPair pos, int section) {
        long chunkKey = (pos.x & 0xFFFFFFFFL) | ((pos.z & 0xFFFFFFFFL) << 32);
        return chunks.computeIfAbsent(chunkKey, key -> {
            NibbleArray[] sections = new NibbleArray[SECTIONS];
            for (int i = 0; i < SECTIONS; i++) {
                sections[i] = new NibbleArray(15);
            }
            return sections;
        })[section];
    }
}
