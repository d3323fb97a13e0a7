/*
 * Monitor-priority chunk listener that keeps ChannelListener's shared maps current: unloads clear
 * the chunk from every player's lit and cached sets, and loads record the load time and whether
 * the chunk was newly generated, which ChannelListener uses to delay light for fresh chunks.
 */
package software.talnefen.darkernights.listener;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class ChunkListener implements Listener {

  @EventHandler(priority = EventPriority.MONITOR)
  protected void onChunkUnload(ChunkUnloadEvent event) {
    Chunk chunk = event.getChunk();
    // Uses the same packing as ChannelListener, low 32 bits x and high 32 bits z, so the keys
    // match.
    long chunkKey = (chunk.getX() & 0xFFFFFFFFL) | ((chunk.getZ() & 0xFFFFFFFFL) << 32);
    ChannelListener.unloadChunk(chunk.getWorld().getName(), chunkKey);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  protected void onChunkLoad(ChunkLoadEvent event) {
    Chunk chunk = event.getChunk();
    int chunkX = chunk.getX(), chunkZ = chunk.getZ();
    long chunkKey = (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    // The 1L flag for new chunks feeds ChannelListener's 5-second check that pushes their lit time
    // 1 s later.
    ChannelListener.loadedChunks.put(chunkKey, new Long[]{System.nanoTime(), event.isNewChunk() ? 1L : 0L});
  }
}
