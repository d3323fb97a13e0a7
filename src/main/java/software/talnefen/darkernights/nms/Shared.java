/*
 * Bridges Bukkit worlds to the server's internal world objects by casting to CraftWorld: one
 * method returns a chunk by chunk coordinates, or null when it isn't loaded, the other the world's
 * light engine.
 */
package software.talnefen.darkernights.nms;

import net.minecraft.world.level.chunk.Chunk;
import net.minecraft.world.level.lighting.LightEngine;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;

public class Shared {

    public static Chunk getNMSChunk(World world, int x, int z) {
        if (!world.isChunkLoaded(x, z)) {
            return null;
        }
        net.minecraft.world.level.World nmsWorld = ((CraftWorld) world).getHandle();
        return nmsWorld.getChunkAt(x, z);
    }

    public static LightEngine getLightEngine(World world) {
        return ((CraftWorld) world).getHandle().getChunkProvider().getLightEngine();
    }

}
