// Stand-in for Minecraft 1.19's light data of a packet: a copy of the sky light of every section
// of one chunk, taken from the world's light engine.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.EnumSkyBlock;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.LightEngineLayerEventListener;
import net.minecraft.world.level.lighting.LightEngineSky;

public class ClientboundLightUpdatePacketData {
    /** Sky-light sections, each a 2048-byte nibble array. */
    private final List<byte[]> e = new ArrayList<>();

    public ClientboundLightUpdatePacketData(ChunkCoordIntPair pos, LightEngine lightEngine) {
        LightEngineLayerEventListener sky = lightEngine.a(EnumSkyBlock.SKY);
        for (int section = 0; section < LightEngineSky.SECTIONS; section++) {
            e.add(sky.a(pos, section).asBytes().clone());
        }
    }

    /** The sky-light levels that the sections hold, as a client reads them. */
    public Set<Integer> skyLevels() {
        Set<Integer> levels = new TreeSet<>();
        for (byte[] section : e) {
            for (byte pair : section) {
                levels.add(pair & 15);
                levels.add(pair >> 4 & 15);
            }
        }
        return levels;
    }
}
