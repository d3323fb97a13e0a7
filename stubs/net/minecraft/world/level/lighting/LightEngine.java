// Stand-in for Minecraft 1.19's LightEngine: a world's light, here its sky light.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.EnumSkyBlock;

public class LightEngine {
    private final LightEngineSky sky = new LightEngineSky();

    public LightEngineLayerEventListener a(EnumSkyBlock type) {
        return sky;
    }
}
