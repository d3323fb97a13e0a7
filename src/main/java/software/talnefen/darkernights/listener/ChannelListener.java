/*
 * Netty outbound handler, one per player, that intercepts light-update and chunk-with-light
 * packets for overworld and custom worlds. It keys each chunk as a long, stamps it in the shared
 * per-player lit-chunk map, and then either passes the packet through, rewrites it via
 * ChunkHandler to the brightness from Cycle, or, during the first seconds after login, schedules a
 * delayed chunk update. ChunkListener supplies the load times and unload calls that keep these
 * shared maps current.
 */
package software.talnefen.darkernights.listener;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.PacketPlayOutLightUpdate;

import org.bukkit.World;
import org.bukkit.entity.Player;

import software.talnefen.darkernights.DarkerNights;
import software.talnefen.darkernights.Methods;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.processor.ChunkHandler;
import software.talnefen.darkernights.processor.Cycle;
import software.talnefen.darkernights.thread.Scheduler;

public class ChannelListener extends ChannelDuplexHandler {

  public static final int REDUCTION = 3750001;
  /**
   * Per-player, per-world map from chunk key to the nanoTime when that chunk's light was last
   * seen, possibly pushed 1 s into the future.
   */
  public static ConcurrentHashMap<String, HashMap<String, Map<Long, Long>>> litChunks = new ConcurrentHashMap<>();
  /**
   * Chunk key to {nanoTime of load, 1 if newly generated else 0}, filled by ChunkListener.
   */
  public static ConcurrentHashMap<Long, Long[]> loadedChunks = new ConcurrentHashMap<>();
  /**
   * Per player, the nanoTime of the last packet that scheduled a delayed update;
   * updateChunkDelayed uses it to wait out bursts of packets.
   */
  private static ConcurrentHashMap<String, Long> lastPacket = new ConcurrentHashMap<>();

  boolean abort = false;
  Player player = null;
  Field lightX = null, lightZ = null;

  public ChannelListener(Player player) throws NoSuchFieldException, SecurityException {
    // Packet fields are read by reflection because this class reads them directly; setAccessible
    // allows access to the non-public fields.
    this.lightX = PacketPlayOutLightUpdate.class.getDeclaredField("a");
    this.lightX.setAccessible(true);
    this.lightZ = PacketPlayOutLightUpdate.class.getDeclaredField("b");
    this.lightZ.setAccessible(true);

    this.player = player;
  }

  /**
   * Synchronized so two threads cannot both create the per-player or per-world map and lose
   * entries; the inner map is itself synchronized because callers use it outside this lock.
   */
  public static synchronized Map<Long, Long> getLitChunks(String player, String world) {
    HashMap<String, Map<Long, Long>> chunkMap = litChunks.get(player);
    if (chunkMap == null) {
      litChunks.put(player, new HashMap<>());
      chunkMap = litChunks.get(player);
    }
    Map<Long, Long> worldLitChunks = chunkMap.get(world);
    if (worldLitChunks == null) {
      chunkMap.put(world, Collections.synchronizedMap(new HashMap<>()));
      worldLitChunks = chunkMap.get(world);
    }
    return worldLitChunks;
  }

  /**
   * Drops the chunk from every player's lit and cached sets for that world; getLitChunks creates
   * empty maps where none existed.
   */
  public static void unloadChunk(String world, long chunkKey) {
    for (String player : litChunks.keySet()) {
      getLitChunks(player, world).remove(chunkKey);
    }
    for (String player : ChunkHandler.chunkCache.keySet()) {
      ChunkHandler.getPlayerChunks(player, world, false).remove(chunkKey);
    }
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
    try {
      if (player == null) {
        super.write(ctx, msg, promise);
        return;
      }
      if (msg instanceof PacketPlayOutLightUpdate || msg instanceof ClientboundLevelChunkWithLightPacket) {
        World world = player.getWorld();
        // Nether and End packets pass through unchanged.
        if (world.getEnvironment() != World.Environment.NORMAL && world.getEnvironment() != World.Environment.CUSTOM) {
          super.write(ctx, msg, promise);
          return;
        }
        int x = 0, z = 0;
        Packet<?> packet = (Packet<?>) msg;
        if (packet instanceof PacketPlayOutLightUpdate) {
          PacketPlayOutLightUpdate packetPlayOutLightUpdate = (PacketPlayOutLightUpdate) packet;
          x = (Integer) lightX.get(packetPlayOutLightUpdate);
          z = (Integer) lightZ.get(packetPlayOutLightUpdate);
        } else if (packet instanceof ClientboundLevelChunkWithLightPacket) {
          ClientboundLevelChunkWithLightPacket clientboundLevelChunkWithLightPacket = (ClientboundLevelChunkWithLightPacket) packet;
          x = clientboundLevelChunkWithLightPacket.a();
          z = clientboundLevelChunkWithLightPacket.c();
        }
        // Packs x into the low 32 bits and z into the high 32; e.g. x=-1, z=2 gives 0x2FFFFFFFF,
        // so negative coordinates do not collide.
        long chunkKey = (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
        Set<Long> pendingPackets = ChunkHandler.getPendingPackets(player.getName());
        boolean packetPending = pendingPackets.contains(chunkKey);
        // A key in the pending set is removed and its packet written untouched, so each pending
        // entry lets exactly one packet skip processing.
        if (!packetPending) {
          long time = System.nanoTime();
          // If the chunk has been loaded in the last 5s and this is a new chunk, bump it to the end of the line (1s)
          boolean isNew = false;
          Long[] loadedChunk = loadedChunks.get(chunkKey);
          if (loadedChunk != null) {
            long timeSinceLoad = (System.nanoTime() - loadedChunk[0]) / 1000000L;
            isNew = (timeSinceLoad < 5000L && loadedChunk[1] == 1L); // 1000 ms delay if a new chunk was loaded within 5s
          }
          getLitChunks(player.getName(), world.getName()).put(chunkKey, isNew ? time + 1000000000L : time);
          boolean isSent = ChunkHandler.getPlayerChunks(player.getName(), world.getName(), false).contains(chunkKey);
          long playerLoginTime = PlayerListener.playerLogins.getOrDefault(player.getName(), time);
          long timeSinceLogin = (time - playerLoginTime) / 1000000L;
          // The grace period is 5000 ms when playerLoggedIn is true or absent, otherwise 3000 ms;
          // after it, chunks the player has no cached entry for are written untouched.
          if (timeSinceLogin >= (PlayerListener.playerLoggedIn.getOrDefault(player.getName(), true) ? 5000 : 3000)
              && !isSent) {
            super.write(ctx, msg, promise);
            return;
          } else if (timeSinceLogin >= (PlayerListener.playerLoggedIn.getOrDefault(player.getName(), true) ? 5000
              : 3000)) {
            // After the grace period, chunks already in the player's cache are rewritten to the
            // target brightness before the write below.
            int targetBrightness = Cycle.getLightLevel(world, player);
            ChunkHandler.processPacket(packet, x, z, targetBrightness);
          } else {
            // Block coordinates shifted right by 4 give chunk coordinates.
            int playerChunkX = player.getLocation().getBlockX() >> 4;
            int playerChunkZ = player.getLocation().getBlockZ() >> 4;
            int distance = ChunkHandler.getDistance(x, playerChunkX, z, playerChunkZ);
            // Within the grace period only chunks inside view distance get a delayed update;
            // nearer ones (distance under 5) wait 20 ticks on Paper or 30 otherwise and may be
            // forced, farther ones 40 ticks and are never forced.
            if (distance < Methods.getViewDistance(world)) {
              if (distance < 5) {
                lastPacket.put(player.getName(), System.nanoTime());
                updateChunkDelayed(world, x, z, player,
                    Handler.isPaper ? 20 : 30, PlayerListener.playerLoggedIn.getOrDefault(player.getName(), true));
              } else {
                lastPacket.put(player.getName(), System.nanoTime());
                updateChunkDelayed(world, x, z, player, Handler.isPaper ? 20 : 40, false);
              }
            }
          }
        } else {
          pendingPackets.remove(chunkKey);
        }
      }
      super.write(ctx, msg, promise);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs after delay ticks off the main thread; if the chunk is still loaded and the last packet
   * for the player is older than the wait, it updates the chunk for that player alone, otherwise
   * it reschedules itself for the remaining time.
   */
  protected static void updateChunkDelayed(World world, final int x, final int z, final Player player,
                                           int delay, boolean force) {
    try {
      Scheduler.runTaskLaterAsynchronously(DarkerNights.getInstance(), () -> {
        try {
          // If the chunk isn't loaded, we're done.
          if (!world.isChunkLoaded(x, z)) {
            return;
          }
          // One tick is 50 ms, so a 30-tick delay waits 1500 ms.
          double waitTime = delay * 50.0;
          long lastTime = (System.nanoTime() - lastPacket.get(player.getName())) / 1000000L;
          if (lastTime > waitTime || (force && Handler.isPaper)) {
            Set<Player> players = Collections.singleton(player);
            int lightLevel = Cycle.getLightLevel(world, player);
            // Level 15 is full brightness, so there is nothing to darken.
            if (lightLevel == 15) return;
            ChunkHandler.updateChunk(world, x, z, players, lightLevel, false);
          } else {
            // Example: waitTime 1500 and lastTime 600 reschedules after ceil(900 / 50) = 18 ticks.
            int tickDelay = (int) Math.ceil((waitTime - lastTime) / 50.0);
            updateChunkDelayed(world, x, z, player, tickDelay, force);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }, delay);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
