// Stand-in for Bukkit's org.bukkit.World: the members DarkerNights calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World {
    String getName();

    Environment getEnvironment();

    /** The time of day in ticks, 0 to 23999. */
    long getTime();

    List<Player> getPlayers();

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    /** Loads the chunk when it is not loaded. */
    Chunk getChunkAt(int x, int z);

    int getViewDistance();

    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
