// Stand-in for Minecraft 1.19's light-update packet (ClientboundLightUpdatePacket).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.lighting.LightEngine;

public class PacketPlayOutLightUpdate implements Packet<Object> {
    private final int a;
    private final int b;
    private final ClientboundLightUpdatePacketData c;

    /**
     * Ignores trustEdges and copies only sky light; the real packet also carries block light.
     */
    public PacketPlayOutLightUpdate(ChunkCoordIntPair pos, LightEngine lightEngine, boolean trustEdges) {
        a = pos.x;
        b = pos.z;
        c = new ClientboundLightUpdatePacketData(pos, lightEngine);
    }

    /** Chunk x. */
    public int a() {
        return a;
    }

    /** Chunk z. */
    public int c() {
        return b;
    }

    /** The light data. */
    public ClientboundLightUpdatePacketData d() {
        return c;
    }
}
