/*
 * Per-player Netty outbound handler that watches chunk and light packets. In normal-environment
 * worlds it records, per world name, each chunk that received a light update packet. For each
 * chunk data packet it schedules a task 10 ticks later that reapplies the current Cycle light
 * level to that chunk for this player. The task runs only when the chunk is loaded, has been lit,
 * and either the player joined, teleported or respawned under a second ago or the chunk is in the
 * player's sent-chunk set.
 */
package software.talnefen.listener;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_16_R2.PacketPlayOutLightUpdate;
import net.minecraft.server.v1_16_R2.PacketPlayOutMapChunk;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

import software.talnefen.DarkerNights;
import software.talnefen.darkernights.processor.ChunkHandler;
import software.talnefen.darkernights.processor.Cycle;

public class ChannelListener extends ChannelDuplexHandler {

    public static final int REDUCTION = 3750001;
    /**
     * World name mapped to packed chunk keys. It is written from Netty threads, read from async
     * tasks, and pruned by ChunkListener on unload, hence the concurrent map and key sets.
     */
    public static ConcurrentHashMap<String, Set<Long>> litChunks = new ConcurrentHashMap<>();

    boolean abort = false;
    Player player = null;
    Field chunkX = null;
    Field chunkZ = null;
    Field lightX = null;
    Field lightZ = null;

    public ChannelListener(Player player) throws NoSuchFieldException, SecurityException {
        chunkX = PacketPlayOutMapChunk.class.getDeclaredField("a");
        chunkX.setAccessible(true);
        chunkZ = PacketPlayOutMapChunk.class.getDeclaredField("b");
        chunkZ.setAccessible(true);
        lightX = PacketPlayOutLightUpdate.class.getDeclaredField("a");
        lightX.setAccessible(true);
        lightZ = PacketPlayOutLightUpdate.class.getDeclaredField("b");
        lightZ.setAccessible(true);
        this.player = player;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        try {
            if (player == null) {
                super.write(ctx, msg, promise);
                return;
            }
            // This is a chunk that the client has downloaded
            if (msg instanceof PacketPlayOutMapChunk) {
                final PacketPlayOutMapChunk packet = (PacketPlayOutMapChunk) msg;
                // The coordinates are read now on the Netty thread; the scheduled task captures
                // only the two ints.
                final int x = (int) chunkX.get(packet);
                final int z = (int) chunkZ.get(packet);
                Bukkit.getServer().getScheduler().runTaskLaterAsynchronously(DarkerNights.getInstance(), () -> {
                    try {
                        World world = player.getWorld();
                        if (world.getEnvironment() != World.Environment.NORMAL) return;
                        // Packs x into the low 32 bits and z into the high 32. For example, x=-1,
                        // z=2 gives 0x00000002FFFFFFFF.
                        long chunkKey = (x & 0xffffffffL) | ((z & 0xffffffffL) << 32);
                        boolean isSent = ChunkHandler.getPlayerChunks(player.getName(), world.getName(), false).contains(chunkKey);
                        // With no recorded login the default is now, so the elapsed time is about
                        // 0 and the chunk passes the one-second check below.
                        final long playerLoginTime = PlayerListener.playerLogins.getOrDefault(player.getName(), System.nanoTime());
                        final long timeSinceLogin = (System.nanoTime() - playerLoginTime) / 1000000;
                        // Within 1000 ms of login, teleport or respawn every chunk passes;
                        // afterwards only chunks already in the player's sent set do.
                        if (timeSinceLogin >= 1000 && !isSent) return;
                        if (!world.isChunkLoaded(x, z)) return;
                        Set<Long> worldLitChunks = litChunks.get(world.getName());
                        // A chunk with no recorded light packet in this world is not updated.
                        if (worldLitChunks == null || !worldLitChunks.contains(chunkKey)) return;
                        Set<Player> players = Collections.singleton(player);
                        int lightLevel = Cycle.getLightLevel(world);
                        ChunkHandler.updateChunk(world, x, z, players, lightLevel, false);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }, 10L);
                super.write(ctx, msg, promise);
                return;
            }
            // If packet is not light packet we don't even bother
            if (!(msg instanceof PacketPlayOutLightUpdate)) {
                super.write(ctx, msg, promise);
                return;
            }

            final World world = player.getWorld();
            // Light packets in other environments are written onward untracked.
            if (world.getEnvironment() == World.Environment.NORMAL) {  // let the light update through and keep track of the chunks that received light
                final PacketPlayOutLightUpdate packet = (PacketPlayOutLightUpdate) msg;
                final int x = (int) lightX.get(packet);
                final int z = (int) lightZ.get(packet);
                long chunkKey = ((x & 0xffffffffL) | ((z & 0xffffffffL) << 32));
                Set<Long> chunks = litChunks.get(world.getName());
                if (chunks == null) {
                    // putIfAbsent followed by get makes every thread that races here end up with
                    // the same set.
                    litChunks.putIfAbsent(world.getName(), ConcurrentHashMap.newKeySet());
                    chunks = litChunks.get(world.getName());
                }
                chunks.add(chunkKey);
            }
            super.write(ctx, msg, promise);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
