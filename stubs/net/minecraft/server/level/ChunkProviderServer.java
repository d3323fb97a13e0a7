// Stand-in for Minecraft 1.19's ChunkProviderServer: holds the world's light engine.
package net.minecraft.server.level;

public class ChunkProviderServer {
    private final LightEngineThreaded lightEngine = new LightEngineThreaded();

    public LightEngineThreaded getLightEngine() {
        return lightEngine;
    }
}
