// Stand-in for Minecraft 1.19's LightEngineThreaded: the light engine of a server world.
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LightEngine;

public class LightEngineThreaded extends LightEngine {
}
