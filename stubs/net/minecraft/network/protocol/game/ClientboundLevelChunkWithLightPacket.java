// Stand-in for Minecraft 1.19's chunk packet, which carries the chunk's light data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.lighting.LightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final int x;
    private final int z;
    private final ClientboundLightUpdatePacketData lightData;

    public ClientboundLevelChunkWithLightPacket(ChunkCoordIntPair pos, LightEngine lightEngine) {
        x = pos.x;
        z = pos.z;
        lightData = new ClientboundLightUpdatePacketData(pos, lightEngine);
    }

    /** Chunk x. */
    public int a() {
        return x;
    }

    /** Chunk z. */
    public int c() {
        return z;
    }

    /** The light data. */
    public ClientboundLightUpdatePacketData e() {
        return lightData;
    }
}
