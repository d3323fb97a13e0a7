// Stand-in for Bukkit's org.bukkit.event.world.ChunkUnloadEvent.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkUnloadEvent extends ChunkEvent {
    /**
     * Lacks Bukkit's save-chunk flag.
     */
    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
    }
}
