/*
 * Darkens the sky light that clients receive for chunks. processChunkAsyncOld, in an async
 * scheduler task, collects the world's players whose current chunk is within the server view
 * distance and hands them to updateChunk. updateChunk builds one light update packet from the
 * world's light engine, lowers its sky values through processPacket, records the chunk key in each
 * player's pending set and sends that same packet object to each player. getPlayerChunks and
 * updateChunk are both static synchronized, so they share the class lock and never run at once.
 */
package software.talnefen.darkernights.processor;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.network.protocol.game.PacketPlayOutLightUpdate;
import net.minecraft.server.level.LightEngineThreaded;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.EnumSkyBlock;
import net.minecraft.world.level.chunk.NibbleArray;
import net.minecraft.world.level.lighting.LightEngineLayerEventListener;
import net.minecraft.world.level.lighting.LightEngineSky;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

import software.talnefen.darkernights.DarkerNights;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.nms.Shared;

public class ChunkHandler {

    /**
     * Player name, then world name, to a set of chunk keys. The two outer HashMaps are only
     * written inside getPlayerChunks under the class lock; the inner sets are concurrent key sets,
     * so callers can keep using a returned set after the lock is released.
     */
    public static HashMap<String, HashMap<String, Set<Long>>> chunkCache = new HashMap<>();
    public static ConcurrentHashMap<Long, byte[][]> revertSky = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Long, byte[][]> revertBlock = new ConcurrentHashMap<>();
    /**
     * Player name → chunk keys of light packets that updateChunk has already darkened and sent.
     */
    public static ConcurrentHashMap<String, Set<Long>> pendingPackets = new ConcurrentHashMap<>();
    public static boolean LOCK_CHUNK_CACHE = false;

    /**
     * Polls LOCK_CHUNK_CACHE every millisecond until it is false; with reset true it returns at
     * once. An interrupted sleep is caught, printed, and ends the wait.
     */
    public static void chunkCacheLock(boolean reset) {
        try {
            while (LOCK_CHUNK_CACHE && !reset) {
                Thread.sleep(1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Creates the player's world map and the world's set on first use and returns the stored set
     * itself, so the caller's additions land in chunkCache. Only creating a new player entry waits
     * on chunkCacheLock; with reset true the set is emptied before it is returned.
     */
    public static synchronized Set<Long> getPlayerChunks(String player, String world, boolean reset) {
        HashMap<String, Set<Long>> playerWorldMap = chunkCache.get(player);

        if (playerWorldMap == null) {
            chunkCacheLock(reset);
            chunkCache.put(player, new HashMap<>());
            playerWorldMap = chunkCache.get(player);
        }
        Set<Long> sentChunks = playerWorldMap.get(world);

        if (sentChunks == null) {
            playerWorldMap.put(world, ConcurrentHashMap.newKeySet());
            sentChunks = playerWorldMap.get(world);
        }

        if (reset) {
            sentChunks.clear();
        }
        return sentChunks;
    }

    public static Set<Long> getPendingPackets(String player) {
        return pendingPackets.computeIfAbsent(player, key -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Chebyshev distance in chunks, the larger of the absolute x and z differences. Both x values
     * come first, then both z values: chunks (3, -2) and (0, 5) give getDistance(3, 0, -2, 5) =
     * max(3, 7) = 7.
     */
    public static int getDistance(int cx1, int cx2, int cz1, int cz2) {
        int xDistance = -1;
        if (cx1 >= cx2) {
            xDistance = cx1 - cx2;
        } else {
            xDistance = cx2 - cx1;
        }
        int zDistance = -1;
        if (cz1 >= cz2) {
            zDistance = cz1 - cz2;
        } else {
            zDistance = cz2 - cz1;
        }

        if (xDistance >= zDistance) {
            return xDistance;
        }
        return zDistance;
    }

    /**
     * Returns false without sending when players is empty or the sky layer is not a
     * LightEngineSky; otherwise true, also when an exception was caught and printed part way, so
     * true does not prove every player got the packet.
     */
    public static synchronized boolean updateChunk(World world, int chunkX, int chunkZ, Set<Player> players, int targetBrightness, boolean modifyBlockLighting) {
        try {
            if (players.size() == 0) {
                return false;
            }
            LightEngineThreaded lightEngine = (LightEngineThreaded) Shared.getLightEngine(world);

            LightEngineLayerEventListener skyEngine = lightEngine.a(EnumSkyBlock.SKY);
            if (!(skyEngine instanceof LightEngineSky)) {
                return false;
            }

            PacketPlayOutLightUpdate packetPlayOutLightUpdate = new PacketPlayOutLightUpdate(new ChunkCoordIntPair(chunkX, chunkZ), lightEngine, true);
            processPacket(packetPlayOutLightUpdate, chunkX, chunkZ, targetBrightness);
            // X in the low 32 bits and Z in the high 32, as in ChannelListener, which passes a
            // pending packet on unchanged so it is not darkened twice.
            long chunkKey = (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
            for (Player player : players) {
                // Recorded before the send, so the key is already in the player's pending set when
                // the outgoing packet is seen.
                getPendingPackets(player.getName()).add(chunkKey);
                ((CraftPlayer) player).getHandle().b.sendPacket(packetPlayOutLightUpdate);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Lowers the sky light of a light or chunk packet in place.
     */
    public static void processPacket(Packet<?> packet, int chunkX, int chunkZ, int targetBrightness) throws Exception {
        // A packet that is not a PacketPlayOutLightUpdate is cast to
        // ClientboundLevelChunkWithLightPacket; any other type throws ClassCastException to the
        // caller.
        ClientboundLightUpdatePacketData lightData;
        if (packet instanceof PacketPlayOutLightUpdate) {
            lightData = ((PacketPlayOutLightUpdate) packet).d();
        } else {
            lightData = ((ClientboundLevelChunkWithLightPacket) packet).e();
        }
        // Chunk origin in block coordinates, chunkX * 16; since every index below is masked with &
        // 15, the loops visit local positions 0 to 15 on each axis, 4096 cells per section.
        int x = chunkX << 4;
        int z = chunkZ << 4;
        int y = 0;
        // Example: targetBrightness 4 gives reductionAmount 11, so a value of 15 becomes 4 and 9
        // becomes -2, clamped to 0. At 15 the block below is skipped and the packet is unchanged.
        int reductionAmount = 15 - targetBrightness;

        if (targetBrightness < 15) {
            // Dim the sky light of every section in the outgoing packet before sending it
            Field skyList = Handler.getSkyList();
            // The sky list is reached through a reflected Field; each entry holds one section's
            // bytes, and null entries are skipped.
            List<byte[]> list = (List<byte[]>) skyList.get(lightData);
            for (int i = 0; i < list.size(); i++) {
                byte[] array = list.get(i);
                if (array != null) {
                    NibbleArray nibbleArray = new NibbleArray(array);
                    for (int yScan = y; yScan <= y + 15; yScan++) {
                        for (int xScan = x; xScan <= x + 15; xScan++) {
                            for (int zScan = z; zScan <= z + 15; zScan++) {
                                int skyLight = 0;
                                // With targetBrightness 0 skyLight stays 0, so every cell is
                                // written as 0.
                                if (targetBrightness > 0) {
                                    skyLight = nibbleArray.a(xScan & 15, yScan & 15, zScan & 15);
                                }
                                int newLight = skyLight - reductionAmount;
                                if (newLight < 0) {
                                    newLight = 0;
                                }
                                nibbleArray.a(xScan & 15, yScan & 15, zScan & 15, newLight);
                            }
                        }
                    }
                    // Storing the bytes back into the list makes the packet carry the written
                    // values.
                    list.set(i, nibbleArray.asBytes());
                }
            }
        }
    }

    /**
     * Asks updateChunk for brightness 0 on this chunk, for every player in its world whose current
     * chunk is within the server view distance, off the main thread.
     */
    public static void processChunkAsyncOld(org.bukkit.Chunk chunk) {
        Bukkit.getServer().getScheduler().runTaskAsynchronously(DarkerNights.getInstance(), () -> {
            try {
                int lightLevel = 0;
                final int viewDistance = Bukkit.getServer().getViewDistance();
                int chunkX = chunk.getX();
                int chunkZ = chunk.getZ();
                HashSet<Player> players = new HashSet<>();
                for (Player worldPlayer : chunk.getWorld().getPlayers()) {
                    final Chunk playerChunk = worldPlayer.getLocation().getChunk();
                    int playerChunkX = playerChunk.getX();
                    int playerChunkZ = playerChunk.getZ();

                    int distance = getDistance(chunkX, playerChunkX, chunkZ, playerChunkZ);
                    if (distance <= viewDistance) {
                        players.add(worldPlayer);
                    }
                }
                if (players.size() > 0) {
                    updateChunk(chunk.getWorld(), chunkX, chunkZ, players, lightLevel, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
