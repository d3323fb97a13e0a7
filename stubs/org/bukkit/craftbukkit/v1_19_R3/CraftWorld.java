// Stand-in for CraftBukkit's CraftWorld: a world of the stand-in server, with its time, players,
// loaded chunks and the Minecraft world (and light engine) behind it.
package org.bukkit.craftbukkit.v1_19_R3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class CraftWorld implements World {
    final List<Player> players = new CopyOnWriteArrayList<>();
    private final String name;
    private final Environment environment;
    private final int viewDistance;
    private final WorldServer handle = new WorldServer();
    private final Map<Long, Chunk> loadedChunks = new ConcurrentHashMap<>();
    private final Set<Long> generatedChunks = ConcurrentHashMap.newKeySet();
    private volatile long time;

    public CraftWorld(String name, Environment environment, int viewDistance) {
        this.name = name;
        this.environment = environment;
        this.viewDistance = viewDistance;
    }

    public WorldServer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public long getTime() {
        return time;
    }

    /**
     * Only the time of day is kept. The real CraftWorld adds the difference to the world's full
     * time, which keeps counting across days.
     */
    public void setTime(long time) {
        this.time = time % 24000;
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return loadedChunks.values().toArray(new Chunk[0]);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.containsKey(key(x, z));
    }

    /** Loads the chunk if it is not loaded and calls ChunkLoadEvent, new the first time. */
    @Override
    public Chunk getChunkAt(int x, int z) {
        long key = key(x, z);
        Chunk chunk = loadedChunks.get(key);
        if (chunk == null) {
            chunk = new CraftChunk(this, x, z);
            loadedChunks.put(key, chunk);
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk, generatedChunks.add(key)));
        }
        return chunk;
    }

    public void unloadChunk(int x, int z) {
        Chunk chunk = loadedChunks.remove(key(x, z));
        if (chunk != null) {
            Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        }
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }

    private static long key(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }
}
