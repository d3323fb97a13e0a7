/*
 * Tracks each connected player by name so the plugin can watch that player's network traffic and
 * keep a per-world chunk set in ChunkHandler trimmed. On join, a ChannelListener is put into the
 * player's netty pipeline ahead of the server's "packet_handler"; on quit it is taken out on the
 * channel's event loop and every per-player entry here is dropped. Join, teleport and respawn call
 * playerRefresh, which stamps the login time and, later and off the main thread, empties the
 * player's chunk set. Moves on foot or as a vehicle passenger go through playerMove, which, once
 * the player enters a new chunk, schedules distanceRefresh to drop chunks beyond view distance
 * minus two.
 */
package software.talnefen.darkernights.listener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.NetworkManager;
import net.minecraft.server.network.PlayerConnection;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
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

import software.talnefen.darkernights.DarkerNights;
import software.talnefen.darkernights.Methods;
import software.talnefen.darkernights.processor.ChunkHandler;
import software.talnefen.darkernights.thread.Scheduler;

public class PlayerListener implements Listener {
	
	/**
	 * Holds each player's last chunk X, chunk Z, a first-move marker (-1, then 0, then 1) and a
	 * nanoTime stamp, all as longs.
	 */
	static Map<String, long[]> playerMovement = new HashMap<>();
	public static ConcurrentHashMap<String, Long> playerLogins = new ConcurrentHashMap<>();
	public static ConcurrentHashMap<String, Boolean> playerLoggedIn = new ConcurrentHashMap<>();
	
	public static ConcurrentHashMap<String, Channel> playerChannels = new ConcurrentHashMap<>();
	/**
	 * Reads the private fields h of PlayerConnection and m of NetworkManager by reflection and
	 * caches the channel by player name; the lookup runs only when forced or nothing is cached
	 * yet. If reflection throws, the trace is printed and whatever is cached, possibly null, is
	 * returned.
	 */
	public Channel getPlayerChannel(CraftPlayer player, boolean forceUpdate) {
		try {
			PlayerConnection playerConnection = player.getHandle().b;
			if(forceUpdate || playerChannels.get(player.getName()) == null) {
				Field serverGamePacketListenerImplConnection = PlayerConnection.class.getDeclaredField("h");
				serverGamePacketListenerImplConnection.setAccessible(true);
				NetworkManager networkManager = (NetworkManager) serverGamePacketListenerImplConnection.get(playerConnection);
				Field networkManagerChannel = NetworkManager.class.getDeclaredField("m");
				networkManagerChannel.setAccessible(true);
				Channel channel = (Channel) networkManagerChannel.get(networkManager);
				playerChannels.put(player.getName(), channel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playerChannels.get(player.getName());
	}
	
	/**
	 * The chunk position is taken now, so the delayed task measures distance from where the player
	 * stood at scheduling time, not when it runs.
	 */
	private static void distanceRefresh(World world, Player player, int safeDistanceOffset, int delay) {
		String playerName = player.getName();
		Location location = player.getLocation();
		int playerX = location.getBlockX() >> 4;
		int playerZ = location.getBlockZ() >> 4;
		
		Scheduler.runTaskLaterAsynchronously(DarkerNights.getInstance(), () -> {
			try {
				int viewDistance = Methods.getViewDistance(world);
				// Example: view distance 10 with offset 2 gives 8; an offset above the view
				// distance is clamped to 0.
				int safeDistance = viewDistance - safeDistanceOffset;
				if(safeDistance < 0) safeDistance = 0;

				Set<Long> chunks = ChunkHandler.getPlayerChunks(playerName, world.getName(), false);
				Iterator<Long> iterator = chunks.iterator();
				while(iterator.hasNext()) {
					long chunkKey = iterator.next();
					// A chunk key holds X in its low 32 bits and Z in its high 32 bits.
					int x = (int) chunkKey;
			    	int z = (int) (chunkKey >> 32);
			        // The distance is truncated, so a chunk at (5, 7) from a player at (0, 0)
			        // gives sqrt(74) = 8.6, that is 8, and is kept when safeDistance is 8, since
			        // only distances above it are removed.
			        int distance = (int) Math.sqrt(Math.pow(x - playerX, 2) + Math.pow(z - playerZ, 2));
			        if(distance > safeDistance) {
			        	iterator.remove();
			        }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, delay);
	}
	
	public static void playerRefresh(Player player, Location location, int delay) {
		String playerName = player.getName();
		playerLogins.put(playerName, System.nanoTime());
		// The flag is set false before the world check, so it changes even in worlds whose chunk
		// set is left alone.
		playerLoggedIn.put(player.getName(), false);
		
		World world = location.getWorld();
		// Only NORMAL and CUSTOM worlds are handled; nether and end worlds return here.
		if(world.getEnvironment() != World.Environment.NORMAL && world.getEnvironment() != World.Environment.CUSTOM) return;

		Scheduler.runTaskLaterAsynchronously(DarkerNights.getInstance(), () -> {
			try {
				ChunkHandler.getPlayerChunks(playerName, location.getWorld().getName(), false).clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, delay);
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	protected void onPlayerJoin(final PlayerJoinEvent event) {
		final Player player = event.getPlayer();
		try {
			Channel channel = getPlayerChannel((CraftPlayer) player, true);
			ChannelPipeline pipeline = channel.pipeline();
			// The handler name is the lower-cased player name, the same name the quit handler
			// removes.
			pipeline.addBefore("packet_handler", "packet_handler_"+player.getName().toLowerCase(), new ChannelListener(player));
		} catch (Exception e) {
			e.printStackTrace();
		}
		playerRefresh(player, player.getLocation(), 20);
		// This must follow playerRefresh, which has just set the flag false.
		PlayerListener.playerLoggedIn.put(player.getName(), true);
		playerMovement.remove(player.getName());
	}

	@EventHandler(priority = EventPriority.MONITOR)
	protected void onPlayerQuit(final PlayerQuitEvent event) {
		final Player player = event.getPlayer();
	    ChannelListener.litChunks.remove(player.getName());
		try {
			Channel channel = getPlayerChannel((CraftPlayer) player, false);
			// The removal is submitted to the channel's own event loop so the pipeline is changed
			// on its I/O thread.
			channel.eventLoop().submit(() -> channel.pipeline().remove("packet_handler_"+player.getName().toLowerCase()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		playerChannels.remove(player.getName());
		playerMovement.remove(player.getName());
		playerLogins.remove(player.getName());
		playerLoggedIn.remove(player.getName());
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	protected void onPlayerTeleport(final PlayerTeleportEvent event) {
		if(event.isCancelled()) return;
	    final Player player = event.getPlayer();
	    if(!event.getFrom().getWorld().getName().equals(event.getTo().getWorld().getName())) {
	    	// Lit chunks are forgotten only when the world name changes; a teleport within one
	    	// world keeps them.
	    	ChannelListener.litChunks.remove(player.getName());
	    }
		playerRefresh(player, event.getTo(), 20);
		playerMovement.remove(player.getName());
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	protected void onPlayerRespawn(final PlayerRespawnEvent event) {
		final Player player = event.getPlayer();
		playerRefresh(player, event.getRespawnLocation(), 20);
		playerMovement.remove(player.getName());
	}
	
	public static void playerMove(Player player) {
		Location location = player.getLocation();
		
		World world = location.getWorld();
		if(world.getEnvironment() != World.Environment.NORMAL && world.getEnvironment() != World.Environment.CUSTOM) return;
		
		String playerName = player.getName();
		int toX = location.getBlockX() >> 4;
		int toZ = location.getBlockZ() >> 4;
		
		// With no stored entry the default "from" chunk is one off on both axes, so a player's
		// first move always counts as a chunk change.
		long[] position = playerMovement.getOrDefault(playerName, new long[]{toX-1, toZ-1, -1L, System.nanoTime()});
		int fromX = (int) position[0];
		int fromZ = (int) position[1];
		int firstChunk = (int) position[2];
		
		if(!(fromX == toX && fromZ == toZ)) {
			int safeDistance = 2;
			distanceRefresh(world, player, safeDistance, 20);

			int chunkCheck = 1;
			// The marker becomes 0 on the first stored move and 1 on each later one.
			if(firstChunk == -1) chunkCheck = 0;
			playerMovement.put(playerName, new long[]{toX, toZ, chunkCheck, System.nanoTime()});
		}
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	protected void onPlayerMove(final PlayerMoveEvent event) {
	    final Player player = event.getPlayer();
	    playerMove(player);
	}
	
	@EventHandler(priority = EventPriority.MONITOR)
	protected void onVehicleMove(final VehicleMoveEvent event) {
		Vehicle vehicle = event.getVehicle();
		// Each Player among the passengers is handled as if it had moved itself; other entities
		// are skipped.
		for(Entity entity : vehicle.getPassengers()) {
			if(entity instanceof Player) {
				playerMove((Player) entity);
			}
		}
	}
	
}
