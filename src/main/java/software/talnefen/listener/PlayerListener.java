/*
 * Ties players to the light processing. On join it inserts a ChannelListener into the player's
 * Netty pipeline before "packet_handler", and on quit it removes it. Join, teleport and respawn
 * record a timestamp that ChannelListener uses for its one-second window, forget the last chunk
 * position, and clear the player's sent-chunk set 10 ticks later. Moves on foot or as a vehicle
 * passenger detect chunk-border crossings, and 20 ticks later they drop sent chunks beyond the
 * view distance minus 2.
 */
package software.talnefen.listener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;

import software.talnefen.DarkerNights;
import software.talnefen.darkernights.processor.ChunkHandler;

public class PlayerListener implements Listener {

    /**
     * Value layout is {chunkX, chunkZ, flag}, keyed by player name.
     */
    static Map<String, int[]> playerMovement = new HashMap<>();  // stores last chunk position of each player and a first-chunk flag
    /**
     * Holds System.nanoTime values, read by ChannelListener to measure milliseconds since the last
     * join, teleport or respawn.
     */
    public static ConcurrentHashMap<String, Long> playerLogins = new ConcurrentHashMap<>();

    /**
     * Does nothing outside normal-environment worlds; the delay is in server ticks.
     */
    public static void playerRefresh(Player player, final Location location, int delay) {
        final String playerName = player.getName();
        final World world = location.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) return;
        Bukkit.getServer().getScheduler().runTaskLaterAsynchronously(DarkerNights.getInstance(), ()-> {
            try {
                ChunkHandler.getPlayerChunks(playerName, location.getWorld().getName(), false).clear();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }, delay);
    }

    @EventHandler(priority=EventPriority.MONITOR)
    protected void onPlayerJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        try {
            final ChannelPipeline pipeline = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel.pipeline();
            // The handler name uses the lowercased player name, which onPlayerQuit uses to remove
            // it. A failure, such as a duplicate name or a reflection error, is logged and the
            // join continues.
            pipeline.addBefore("packet_handler", "packet_handler_" + player.getName().toLowerCase(), new ChannelListener(player));
        } catch (Exception exception){
            exception.printStackTrace();
        }
        playerRefresh(player, player.getLocation(), 10);
        playerLogins.put(player.getName(), System.nanoTime());
        playerMovement.remove(player.getName());
    }

    @EventHandler(priority=EventPriority.MONITOR)
    protected void onPlayerQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        try {
            final Channel channel = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;
            // The removal is submitted to the channel's own event loop instead of running on the
            // event thread.
            channel.eventLoop().submit(() -> {
                channel.pipeline().remove("packet_handler_" + player.getName().toLowerCase());
            });
        } catch (Exception exception){
            exception.printStackTrace();
        }
        playerLogins.remove(player.getName());
        playerMovement.remove(player.getName());
    }

    @EventHandler(priority=EventPriority.MONITOR)
    protected void onPlayerTeleport(final PlayerTeleportEvent event) {
        // Cancelled teleports leave all tracking unchanged.
        if (event.isCancelled()) return;
        final Player player = event.getPlayer();
        playerRefresh(player, event.getTo(), 10);
        playerLogins.put(player.getName(), System.nanoTime());
        playerMovement.remove(player.getName());
    }

    @EventHandler(priority=EventPriority.MONITOR)
    protected void onPlayerRespawn(final PlayerRespawnEvent event) {
        final Player player = event.getPlayer();
        playerRefresh(player, event.getRespawnLocation(), 10);
        playerLogins.put(player.getName(), System.nanoTime());
        playerMovement.remove(player.getName());
    }

    public static void playerMove(final Player player) {
        Location location = player.getLocation();
        if (location.getWorld().getEnvironment() != World.Environment.NORMAL) return;
        final String playerName = player.getName();
        int toX = location.getBlockX() >> 4;
        int toZ = location.getBlockZ() >> 4;
        // The default is one chunk off in both axes, so a player with no record always counts as
        // crossing a border, with flag -1.
        final int[] position = playerMovement.getOrDefault(playerName, new int[] {toX - 1, toZ - 1, -1});
        int fromX = position[0];
        int fromZ = position[1];
        final int firstChunk = position[2];
        if (fromX != toX || fromZ != toZ) {  // player has crossed chunk border
            Bukkit.getServer().getScheduler().runTaskLaterAsynchronously(DarkerNights.getInstance(), () -> {
                try {
                    int viewDistance = Bukkit.getServer().getViewDistance();

                    // Example: a view distance of 10 gives 8. A chunk offset (6,6) is at sqrt(72)
                    // ≈ 8.49, truncated to 8, and kept; offset (7,6) is at sqrt(85) ≈ 9.22,
                    // truncated to 9, and removed.
                    int safeDistance = viewDistance - 2; // keep a margin of 2 chunks inside the view distance
                    if (safeDistance < 0) {
                        safeDistance = 0;
                    }
                    Set<Long> chunks = ChunkHandler.getPlayerChunks(playerName, location.getWorld().getName(), false);
                    Iterator<Long> iterator = chunks.iterator();
                    while (iterator.hasNext()) {
                        long chunkKey = iterator.next();
                        // Unpacks the low-x / high-z key: the int cast keeps x, and the arithmetic
                        // shift recovers a signed z.
                        int x = (int) chunkKey;
                        int z = (int) (chunkKey >> 32);
                        int distance = (int) Math.sqrt(Math.pow(x - toX, 2) + Math.pow(z - toZ, 2));  // distance from the new chunk position
                        // Removing through the iterator is the only way to remove entries safely
                        // during this loop.
                        if (distance > safeDistance) {
                            iterator.remove();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }, 20L);  // wait 20 ticks

            int chunkCheck = 1; // 1 once the player has left the first chunk
            if (firstChunk == -1) chunkCheck = 0; // -1 marks no previous position
            playerMovement.put(playerName, new int[] {toX, toZ, chunkCheck});  // update travel chunk coordinates
        }
    }

    @EventHandler(priority=EventPriority.MONITOR)
    protected void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Called on every move event, but work is done only when the chunk coordinates change.
        playerMove(player);
    }

    @EventHandler(priority=EventPriority.MONITOR)
    protected void onVehicleMove(VehicleMoveEvent event) {
        Vehicle vehicle = event.getVehicle();
        for (Entity entity : vehicle.getPassengers()) {
            // Non-player passengers are skipped; each player passenger is tracked separately.
            if (! (entity instanceof Player)) continue;
            Player player = (Player) entity;
            playerMove(player);
        }
    }
}
