/*
 * Follows how the plugin tracks each player: the netty handler added on join and removed on quit,
 * the per-world lit-chunk maps and sent-chunk sets, and how teleports, respawns, moves and chunk
 * unloads change them. Each test joins a player named after the test method and waits for the 49
 * chunks and the join's delayed refresh. Several tests plant a key in a set the plugin keeps and
 * check whether a later event clears it.
 */
package software.talnefen.darkernights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.ChannelPipeline;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import software.talnefen.darkernights.listener.ChannelListener;
import software.talnefen.darkernights.listener.PlayerListener;
import software.talnefen.darkernights.processor.ChunkHandler;

class TrackingTest {
    @TempDir
    Path root;
    CraftServer server;
    CraftWorld world;
    CraftPlayer player;
    String name;

    /** A player has joined, been sent the 49 chunks around them, and the join's 20-tick refresh has run. */
    @BeforeEach
    void join(TestInfo test) throws Exception {
        server = TestServer.start(root);
        world = TestServer.world(server);
        // Naming the player after the test keeps its entries in the name-keyed static maps
        // distinct from other tests.
        name = test.getTestMethod().get().getName();
        player = server.join(name, world, true);
        assertTrue(server.tickUntil(() -> TestServer.sentChunks(player).size() == 49, TestServer.TIMEOUT));
        runAsyncTasksDueWithin(20);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Ticks until the async tasks due within the ticks have run; the pool runs them in order. */
    private void runAsyncTasksDueWithin(long ticks) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        server.getScheduler().runTaskLaterAsynchronously(null, () -> done.set(true), ticks);
        assertTrue(server.tickUntil(done::get, TestServer.TIMEOUT));
    }

    @Test
    void joinAddsTheHandlerBeforePacketHandlerAndQuitRemovesIt() throws Exception {
        ChannelPipeline pipeline = PlayerListener.playerChannels.get(name).pipeline();
        String handler = "packet_handler_" + name.toLowerCase();
        List<String> names = pipeline.names();
        // The player's handler, named packet_handler_ plus the lowercased name, must sit directly
        // before packet_handler.
        assertEquals(names.indexOf("packet_handler") - 1, names.indexOf(handler));
        assertFalse(ChannelListener.litChunks.get(name).get("world").isEmpty());

        server.quit(player);
        // The test ticks until the handler is gone, then expects the player's whole lit-chunk
        // entry to be removed.
        assertTrue(server.tickUntil(() -> pipeline.get(handler) == null, TestServer.TIMEOUT));
        assertNull(ChannelListener.litChunks.get(name));
    }

    @Test
    void teleportForgetsLitChunksOnlyAcrossWorldsAndTeleportOrRespawnRefreshTheWorldArrivedIn() throws Exception {
        CraftWorld other = server.createWorld("other", World.Environment.NORMAL);
        Map<Long, Long> lit = ChannelListener.getLitChunks(name, "world");
        Long login = PlayerListener.playerLogins.get(name);

        // A cancelled teleport must be ignored, so the recorded login time stays equal.
        PlayerTeleportEvent cancelled = new PlayerTeleportEvent(player, player.getLocation(), new Location(other, 8, 64, 8));
        cancelled.setCancelled(true);
        server.getPluginManager().callEvent(cancelled);
        assertEquals(login, PlayerListener.playerLogins.get(name));

        // A teleport inside the same world keeps the very same lit map, still filled.
        server.teleport(player, new Location(world, 40, 64, 40));
        assertSame(lit, ChannelListener.litChunks.get(name).get("world"));
        assertFalse(lit.isEmpty());

        Set<Long> sentInOther = ChunkHandler.getPlayerChunks(name, "other", false);
        // Key (30, 30) is planted in the sent set of other; the cross-world teleport drops all of
        // the player's lit chunks, and its refresh within 20 ticks clears the key.
        sentInOther.add(TestServer.key(30, 30));
        server.teleport(player, new Location(other, 8, 64, 8));
        assertNull(ChannelListener.litChunks.get(name));
        runAsyncTasksDueWithin(20);
        assertTrue(sentInOther.isEmpty());

        Set<Long> sent = ChunkHandler.getPlayerChunks(name, "world", false);
        sent.add(TestServer.key(30, 30));
        server.getPluginManager().callEvent(new PlayerRespawnEvent(player, new Location(world, 8, 64, 8)));
        runAsyncTasksDueWithin(20);
        assertTrue(sent.isEmpty());
    }

    @Test
    void walkingIntoAnotherChunkDropsSentChunksBeyondViewDistanceLessTwo() throws Exception {
        Set<Long> sent = ChunkHandler.getPlayerChunks(name, "world", false);
        Set<Long> near = Set.of(TestServer.key(5, 1), TestServer.key(6, 0));
        Set<Long> far = Set.of(TestServer.key(20, 0), TestServer.key(5, 10), TestServer.key(7, 0));
        sent.addAll(near);
        sent.addAll(far);

        // x 88 is chunk 5 (88 >> 4), so the player enters chunk (5, 0). With view distance 3, sent
        // chunks farther than 1 are dropped: (5, 1) and (6, 0) stay, while (7, 0), (20, 0) and (5,
        // 10) go.
        server.move(player, new Location(world, 88, 64, 8));
        runAsyncTasksDueWithin(20);
        assertTrue(sent.containsAll(near));
        assertTrue(far.stream().noneMatch(sent::contains));

        sent.addAll(far);
        // 94, 12 is still chunk (5, 0), so no new chunk was entered and the re-added far keys are
        // kept.
        server.move(player, new Location(world, 94, 64, 12));
        runAsyncTasksDueWithin(20);
        assertTrue(sent.containsAll(far));
    }

    @Test
    void newChunkIsLitOneSecondLaterAndUnloadForgetsIt() throws Exception {
        long key = TestServer.key(10, 10);
        Map<Long, Long> lit = ChannelListener.getLitChunks(name, "world");
        Set<Long> sent = ChunkHandler.getPlayerChunks(name, "world", false);
        long generated = System.nanoTime();
        server.sendChunk(player, 10, 10);
        assertTrue(server.tickUntil(() -> lit.containsKey(key), TestServer.TIMEOUT));
        // A chunk seen for the first time is lit at a nanoTime at least one second after it was
        // sent.
        assertTrue(lit.get(key) >= generated + 1_000_000_000L);

        sent.add(key);
        // Unloading removes the chunk from both the lit map and the sent set at once, with no
        // ticks needed.
        world.unloadChunk(10, 10);
        assertFalse(lit.containsKey(key));
        assertFalse(sent.contains(key));

        long loaded = System.nanoTime();
        server.sendChunk(player, 10, 10);
        assertTrue(server.tickUntil(() -> lit.containsKey(key), TestServer.TIMEOUT));
        // Sent again after the unload, the chunk is lit within one second.
        assertTrue(lit.get(key) < loaded + 1_000_000_000L);
    }
}
