/*
 * Recomputes, about once per call, a sky light level for each normal or custom world from its time
 * of day and decides which loaded chunks to push to which players. When the level differs from the
 * one cached for the world, every player's cached chunk set for that world is fetched with the
 * reset flag, so all lit chunks go out again; otherwise only chunks missing from a player's cached
 * set are sent. Chunks lit for a player are keyed by packed coordinates, ranked by distance to the
 * nearest such player, and handed to ChunkHandler.updateChunk, with short pauses to spread the
 * load.
 */
package software.talnefen.darkernights.processor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import software.talnefen.darkernights.Methods;
import software.talnefen.darkernights.listener.ChannelListener;
import software.talnefen.darkernights.listener.PlayerListener;

/**
 * Runs one light pass per call over every normal or custom world, sending lit chunks that are new
 * to a nearby player, or all of them after the level changes.
 */
public class Cycle {
    
    /**
     * Last level applied per world name; compared with the fresh level to detect a change and
     * updated only when one is seen.
     */
    private static HashMap<String, Integer> lightLevelCache = new HashMap<>();
    
    /**
     * Maps the world's tick time to a level from 0 to 15 through a fixed step table, so every
     * player in a world shares one level.
     */
    public static int getLightLevel(World world) {
        int lightLevel = 15;
     
        try {            
            double serverTime = world.getTime();

            // Outside this window the level stays 15; for example time 12041 fails both tests and
            // falls into the inner branch.
            if (serverTime < 12041D || serverTime > 23960D) {
                lightLevel = 15;
            } else {
                // The fully dark span; the bounds are exclusive, so 21687 itself falls into the
                // step table below.
                if (serverTime > 14312D && serverTime < 21687D) {
                    lightLevel = 0;
                } else {
                    // The tests run in ascending order and each later hit overwrites the earlier
                    // one, so the last threshold passed wins: time 13000 passes 12866 but not
                    // 13026 and ends at 9, time 22000 passes 21847 but not 22008 and ends at 2.
                    if (serverTime > 12040D) {
                        lightLevel = 14;
                    }
                    if (serverTime > 12209D) {
                        lightLevel = 13;
                    }
                    if (serverTime > 12376D) {
                        lightLevel = 12;
                    }
                    if (serverTime > 12541D) {
                        lightLevel = 11;
                    }
                    if (serverTime > 12704D) {
                        lightLevel = 10;
                    }
                    if (serverTime > 12866D) {
                        lightLevel = 9;
                    }
                    if (serverTime > 13026D) {
                        lightLevel = 8;
                    }
                    if (serverTime > 13187D) {
                        lightLevel = 7;
                    }
                    if (serverTime > 13347D) {
                        lightLevel = 6;
                    }
                    if (serverTime > 13508D) {
                        lightLevel = 5;
                    }
                    if (serverTime > 13669D) {
                        lightLevel = 4;
                    }
                    if (serverTime > 13830D) {
                        lightLevel = 3;
                    }
                    if (serverTime > 13991D) {
                        lightLevel = 2;
                    }
                    if (serverTime > 14152D) {
                        lightLevel = 1;
                    }
                    if (serverTime > 14312D) {
                        lightLevel = 0;
                    }                        
                    // From here the level climbs back by one per threshold toward dawn, mirroring
                    // the descent above.
                    if (serverTime > 21686D) {
                        lightLevel = 1;
                    }
                    if (serverTime > 21847D) {
                        lightLevel = 2;
                    }
                    if (serverTime > 22008D) {
                        lightLevel = 3;
                    }
                    if (serverTime > 22169D) {
                        lightLevel = 4;
                    }
                    if (serverTime > 22330D) {
                        lightLevel = 5;
                    }
                    if (serverTime > 22491D) {
                        lightLevel = 6;
                    }
                    if (serverTime > 22652D) {
                        lightLevel = 7;
                    }
                    if (serverTime > 22812D) {
                        lightLevel = 8;
                    }
                    if (serverTime > 22973D) {
                        lightLevel = 9;
                    }
                    if (serverTime > 23134D) {
                        lightLevel = 10;
                    }
                    if (serverTime > 23296D) {
                        lightLevel = 11;
                    }
                    if (serverTime > 23459D) {
                        lightLevel = 12;
                    }
                    if (serverTime > 23623D) {
                        lightLevel = 13;
                    }
                    if (serverTime > 23790D) {
                        lightLevel = 14;
                    }
                    if (serverTime > 23960D) {
                        lightLevel = 15;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return lightLevel;
    }

    /**
     * The level of the table at the world's time; it is the same for every player.
     */
    public static int getLightLevel(World world, Player player) {
        return getLightLevel(world);
    }
    
    public static void dayNightCycle() {
        try {
            for (World world : Bukkit.getServer().getWorlds()) {
                if (world.getEnvironment() != World.Environment.NORMAL && world.getEnvironment() != World.Environment.CUSTOM) {
                    continue;
                }
                int viewDistance = Methods.getViewDistance(world);
                
                // An unseen world defaults to 15, so a first pass during daytime counts as
                // unchanged while one at night counts as a change.
                int oldLightLevel = lightLevelCache.getOrDefault(world.getName(), 15);
                
                int lightLevel = getLightLevel(world);
                
                boolean modifiedLevel = (oldLightLevel != lightLevel);
                
                if (modifiedLevel) { // light level changed, reset the cached player chunks.
                    // The flag is raised for the whole reset loop and lowered before the new level
                    // is stored.
                    ChunkHandler.LOCK_CHUNK_CACHE = true; 
                    for (Map.Entry<String, HashMap<String, Set<Long>>> entry : ChunkHandler.chunkCache.entrySet()) {
                        String player = entry.getKey();
                        // The true flag is passed for every player known to the chunk cache, not
                        // only those in this world, so each of their sets for this world is
                        // refetched before the scan below.
                        ChunkHandler.getPlayerChunks(player, world.getName(), true);
                    }
                    ChunkHandler.LOCK_CHUNK_CACHE = false;
                    lightLevelCache.put(world.getName(), lightLevel);
                }
                
                HashMap<Long, Integer> chunkDistances =  new HashMap<>();
                HashMap<Long, HashSet<Player>> chunkPlayers = new HashMap<>();
                
                HashMap<Player, Integer[]> playerLocations =  new HashMap<>();
                HashMap<Player, HashSet<Long>> playerChunks =  new HashMap<>(); // chunks are to be cached...
                for (Player worldPlayer : world.getPlayers()) {
                    // An unknown player defaults to the current time, giving a near-zero age, so
                    // they are skipped like a fresh login.
                    long playerLoginTime = PlayerListener.playerLogins.getOrDefault(worldPlayer.getName(), System.nanoTime());
                    // Nanoseconds divided by 1,000,000 give milliseconds.
                    long timeSinceLogin = (System.nanoTime() - playerLoginTime) / 1000000;
                    if (timeSinceLogin < 1000) { // skip players logged in for less than one second.
                        continue;
                    }
                    Location location = worldPlayer.getLocation();
                    // Shifting block coordinates right by 4 gives chunk coordinates; the
                    // arithmetic shift keeps negatives correct, for example block -1 is chunk -1.
                    int chunkX = location.getBlockX() >> 4;
                    int chunkZ = location.getBlockZ() >> 4;
                    playerLocations.put(worldPlayer, new Integer[]{chunkX, chunkZ});
                    playerChunks.put(worldPlayer, new HashSet<>());
                }
                
                for (Chunk chunk : world.getLoadedChunks()) {
                    int chunkX = chunk.getX();
                    int chunkZ = chunk.getZ();
                    
                    // Packs X into the low 32 bits and Z into the high 32 bits; masking stops a
                    // negative X from filling the high half with ones. X = -1, Z = 2 gives
                    // 0x00000002FFFFFFFF.
                    long chunkKey = (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
                    
                    // Every loaded chunk gets a player set, possibly empty, so the lookup in the
                    // update loop never returns null.
                    HashSet<Player> players = chunkPlayers.get(chunkKey);
                    
                    if (players == null) {
                        players = new HashSet<>();
                        chunkPlayers.put(chunkKey, players);
                    }
                    
                    // Ends as the distance to the nearest player the chunk is lit for, in view range
                    // or not. It stays -1 when it is lit for no tracked player.
                    int playerDistance = -1;
                    for (Map.Entry<Player, Integer[]> entry : playerLocations.entrySet()) {
                        Player player = entry.getKey();
                        // A chunk counts as lit once its time has come; new chunks are pushed 1 s
                        // later.
                        Long litTime = ChannelListener.getLitChunks(player.getName(), world.getName()).get(chunkKey);
                        if (litTime == null || litTime > System.nanoTime()) {
                            continue;
                        }
                        Integer[] value = entry.getValue();
                        HashSet<Long> chunks = playerChunks.get(player);
                        int playerChunkX = value[0].intValue();
                        int playerChunkZ = value[1].intValue();
                        int distance = ChunkHandler.getDistance(chunkX, playerChunkX, chunkZ, playerChunkZ);
                        if (distance <= viewDistance) {
                            // Unless the level changed, a chunk already in the player's cached set
                            // is not sent again; it still counts toward the nearest distance
                            // below.
                            if (modifiedLevel || !ChunkHandler.getPlayerChunks(player.getName(),world.getName(), false).contains(chunkKey)) {
                                players.add(player);
                                chunks.add(chunkKey);
                            }
                        }
                        if (playerDistance == -1 || distance < playerDistance) {
                            playerDistance = distance;
                        }                        
                    }
                    if (playerDistance == -1) {
                        continue;
                    }
                    // Only chunks lit for at least one tracked player are queued for updating.
                    chunkDistances.put(chunkKey, playerDistance);
                }
                for (Player player : playerLocations.keySet()) {
                    HashSet<Long> chunks = playerChunks.get(player);
                    // Newly chosen chunks join the cache only after the scan, so the next pass
                    // skips them until the level changes again.
                    ChunkHandler.getPlayerChunks(player.getName(), world.getName(), false).addAll(chunks);
                }
                int chunkCount = 0;
                
                // The update loop follows the order of this set built from the distance values.
                SortedSet<Map.Entry<Long, Integer>> list = Methods.entriesSortedByValues(chunkDistances);
                
                for (Iterator<Map.Entry<Long, Integer>> iterator = list.iterator(); iterator.hasNext();) {
                    Map.Entry<Long, Integer> data = iterator.next();
                    long chunkKey = data.getKey().longValue();
                    // Casting keeps the low 32 bits as X and the arithmetic shift restores a
                    // signed Z; the key above decodes back to -1 and 2.
                    int chunkX = (int) chunkKey;
                    int chunkZ = (int) (chunkKey >> 32);
                    // May be an empty set when every player already has the chunk cached.
                    HashSet<Player> players = chunkPlayers.get(chunkKey);
                    if (ChunkHandler.updateChunk(world, chunkX, chunkZ, players, lightLevel, false)) {
                        chunkCount++;
                        // Counts only updates that return true; after 120 such updates the loop
                        // has slept twice, at 50 and 100.
                        if (chunkCount % 50 == 0) {
                            Thread.sleep(5);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
