/*
 * Removes an unloading chunk from its world's lit-chunk set in ChannelListener, so a reloaded
 * chunk has to receive a light packet again before it is updated.
 */
package software.talnefen.listener;

import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;

public class ChunkListener implements Listener {
    @EventHandler(priority=EventPriority.MONITOR)
    protected void onChunkUnload(final ChunkUnloadEvent event) {
        final Chunk chunk = event.getChunk();
        // Uses the same low-x / high-z packing as ChannelListener, so the keys match.
        long chunkKey = ((chunk.getX() & 0xffffffffL) | ((chunk.getZ() & 0xffffffffL) << 32));
        Set<Long> chunks = ChannelListener.litChunks.get(chunk.getWorld().getName());
        if (chunks != null) chunks.remove(chunkKey);
    }
}
