// Stand-in for Minecraft 1.19's WorldServer: a server world and its chunk provider.
package net.minecraft.server.level;

import net.minecraft.world.level.World;

public class WorldServer extends World {
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer();

    public ChunkProviderServer getChunkProvider() {
        return chunkProvider;
    }
}
