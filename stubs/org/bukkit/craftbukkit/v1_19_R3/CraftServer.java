// Stand-in for CraftBukkit's CraftServer: the stand-in server that loads, enables and drives the
// plug-in. Its main thread is the one that created it; tick() runs the due tasks and advances the
// time of each world by one. A player who joins gets a Netty local connection whose server end
// has the NetworkManager as "packet_handler", then the chunks within view distance.
package org.bukkit.craftbukkit.v1_19_R3;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.level.ChunkCoordIntPair;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.scheduler.CraftScheduler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftServer implements Server {
    private final Thread mainThread = Thread.currentThread();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final SimplePluginManager pluginManager = new SimplePluginManager();
    private final Console console = new Console();
    private final EventLoopGroup eventLoop = new DefaultEventLoopGroup(1);
    private final BlockingQueue<Channel> accepted = new LinkedBlockingQueue<>();
    private final File root;
    private final String bukkitVersion;
    private final int viewDistance;
    private final Channel serverChannel;

    public CraftServer(File root, String bukkitVersion, int viewDistance) throws InterruptedException {
        this.root = root;
        this.bukkitVersion = bukkitVersion;
        this.viewDistance = viewDistance;
        Bukkit.setServer(this);
        serverChannel = new ServerBootstrap().group(eventLoop).channel(LocalServerChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast("packet_handler", new NetworkManager(channel));
                        accepted.add(channel);
                    }
                }).bind(LocalAddress.ANY).sync().channel();
    }

    public CraftWorld createWorld(String name, World.Environment environment) {
        CraftWorld world = new CraftWorld(name, environment, viewDistance);
        worlds.add(world);
        return world;
    }

    /** Loads the plug-in named by plugin.yml; its data folder is plugins/<name>/ under the root. */
    public JavaPlugin loadPlugin() throws Exception {
        return pluginManager.loadPlugin(this, new File(root, "plugins"));
    }

    /** The player joins at the middle of chunk (0, 0) and is sent the chunks within view distance. */
    public CraftPlayer join(String name, CraftWorld world, boolean op) throws InterruptedException {
        List<Object> received = new CopyOnWriteArrayList<>();
        new Bootstrap().group(eventLoop).channel(LocalChannel.class).handler(new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext context, Object packet) {
                received.add(packet);
            }
        }).connect(serverChannel.localAddress()).sync();
        NetworkManager networkManager = (NetworkManager) accepted.take().pipeline().get("packet_handler");
        CraftPlayer player = new CraftPlayer(name, op, new Location(world, 8, 64, 8),
                new EntityPlayer(new PlayerConnection(networkManager)), received);
        world.players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        for (int x = -viewDistance; x <= viewDistance; x++) {
            for (int z = -viewDistance; z <= viewDistance; z++) {
                sendChunk(player, x, z);
            }
        }
        return player;
    }

    /** Loads the chunk if needed and sends it, with its light, to the player. */
    public void sendChunk(CraftPlayer player, int x, int z) {
        CraftWorld world = (CraftWorld) player.getWorld();
        world.getChunkAt(x, z);
        player.getHandle().b.sendPacket(new ClientboundLevelChunkWithLightPacket(new ChunkCoordIntPair(x, z),
                world.getHandle().getChunkProvider().getLightEngine()));
    }

    public void quit(CraftPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        ((CraftWorld) player.getWorld()).players.remove(player);
    }

    /** A walk within the player's world: the player stands at the new place when the event is called. */
    public void move(CraftPlayer player, Location to) {
        Location from = player.getLocation();
        player.setLocation(to);
        pluginManager.callEvent(new PlayerMoveEvent(player, from, to));
    }

    /** The event is called while the player is still at the old place; a cancelled one moves nobody. */
    public void teleport(CraftPlayer player, Location to) {
        Location from = player.getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            ((CraftWorld) from.getWorld()).players.remove(player);
            ((CraftWorld) to.getWorld()).players.add(player);
            player.setLocation(to);
        }
    }

    /** One tick, on the main thread. */
    public void tick() {
        scheduler.tick();
        for (World world : worlds) {
            ((CraftWorld) world).setTime(world.getTime() + 1);
        }
    }

    /** Ticks 20 times a second until the condition holds; false when the time-out comes first. */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            tick();
            Thread.sleep(50);
        }
        return true;
    }

    /** Disables the plug-ins, then stops the scheduler's pool and the connections. */
    public void stop() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
        eventLoop.shutdownGracefully();
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public SimplePluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Console getConsoleSender() {
        return console;
    }

    /** Runs "label args..." through the executor of the plug-in command of that label. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null && command.getExecutor() != null) {
                return command.getExecutor().onCommand(sender, command, words[0],
                        Arrays.copyOfRange(words, 1, words.length));
            }
        }
        return false;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** The console: keeps and prints what it is sent. */
    public static class Console implements CommandSender {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
