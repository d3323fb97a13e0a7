// Stand-in for Bukkit's org.bukkit.Chunk.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();
}
