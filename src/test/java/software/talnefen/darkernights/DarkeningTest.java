/*
 * Checks the darkening end to end: Cycle's table from time to light level, how
 * ChunkHandler.processPacket rewrites a packet's sky-light nibbles, and that overworld players get
 * light updates for every sent chunk as night falls and as the level changes. It also checks that
 * resent chunks are darkened once and that the nether is left alone. tickAt resets the clock on
 * every tick, so the level stays fixed while the server runs.
 */
package software.talnefen.darkernights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.PacketPlayOutLightUpdate;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.chunk.NibbleArray;
import net.minecraft.world.level.lighting.LightEngine;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.talnefen.darkernights.listener.PlayerListener;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.processor.ChunkHandler;
import software.talnefen.darkernights.processor.Cycle;

class DarkeningTest {
    @TempDir
    Path root;

    /** Ticks with the world's clock held at the time, until the condition holds. */
    private static boolean tickAt(CraftServer server, CraftWorld world, long time, BooleanSupplier condition) throws Exception {
        return server.tickUntil(() -> {
            world.setTime(time);
            return condition.getAsBoolean();
        }, TestServer.TIMEOUT);
    }

    @Test
    void lightLevelTableAtItsBoundaries() {
        // A world built directly, with no server, is enough for getLightLevel, which is called
        // here with null as its second argument.
        CraftWorld world = new CraftWorld("world", World.Environment.NORMAL, 3);
        // The pairs straddle each change: 15 up to 12040 and 14 from 12041, 1 at 14312 and 0 from
        // 14313 to 21686, then 15 again from 23961.
        Map<Integer, Integer> levels = Map.ofEntries(Map.entry(6000, 15), Map.entry(12040, 15), Map.entry(12041, 14),
                Map.entry(13100, 8), Map.entry(14312, 1), Map.entry(14313, 0), Map.entry(21686, 0),
                Map.entry(21687, 1), Map.entry(23215, 10), Map.entry(23960, 14), Map.entry(23961, 15));
        levels.forEach((time, level) -> {
            world.setTime(time);
            assertEquals(level, Cycle.getLightLevel(world, null), "time " + time);
        });
    }

    @Test
    void processPacketLowersByFifteenMinusTheLevelFlooredAtZero() throws Exception {
        PacketPlayOutLightUpdate packet = new PacketPlayOutLightUpdate(new ChunkCoordIntPair(2, -3), new LightEngine(), true);
        // The section comes from the light data through Handler's reflected field, so edits made
        // through NibbleArray change the packet itself.
        byte[] section = ((List<byte[]>) Handler.getSkyList().get(packet.d())).get(0);
        NibbleArray nibbles = new NibbleArray(section);
        nibbles.a(0, 0, 0, 9);
        nibbles.a(1, 0, 0, 3);

        // At level 15 nothing is lowered, so the untouched 15s and the two set values stay as they
        // are.
        ChunkHandler.processPacket(packet, 2, -3, 15);
        assertEquals(Set.of(3, 9, 15), packet.d().skyLevels());
        // Level 10 lowers each value by 15 − 10 = 5 and floors it at 0: 15 becomes 10, 9 becomes
        // 4, and 3 becomes 0.
        ChunkHandler.processPacket(packet, 2, -3, 10);
        assertEquals(10, nibbles.a(15, 15, 15));
        assertEquals(4, nibbles.a(0, 0, 0));
        assertEquals(0, nibbles.a(1, 0, 0));
        assertEquals(Set.of(0, 4, 10), packet.d().skyLevels());
    }

    @Test
    void cycleDarkensEverySentChunkAtNightAndAgainWhenTheLevelChanges() throws Exception {
        CraftServer server = TestServer.start(root);
        CraftWorld world = TestServer.world(server);
        // At 18000 the level is 0, so after the join every one of the 49 sent chunks must get a
        // light update at 0.
        world.setTime(18000);
        CraftPlayer player = server.join("Night", world, true);
        assertTrue(tickAt(server, world, 18000, () -> TestServer.allChunksAt(player, 0, 0)));

        // Only packets after this index count, so the updates at level 10 for time 23215 must be
        // new ones sent because the level changed.
        int from = player.received.size();
        assertTrue(tickAt(server, world, 23215, () -> TestServer.allChunksAt(player, 10, from)));
        server.stop();
    }

    @Test
    void resentChunkIsDarkenedAndPendingPacketOnlyOnce() throws Exception {
        CraftServer server = TestServer.start(root);
        CraftWorld world = TestServer.world(server);
        world.setTime(13100);
        CraftPlayer player = server.join("Dusk", world, true);
        long login = PlayerListener.playerLogins.get("Dusk");
        // Time 13100 gives level 8. The condition also waits until more than 5.5 s of nanoTime
        // have passed since the login time that PlayerListener recorded.
        assertTrue(tickAt(server, world, 13100, () -> TestServer.allChunksAt(player, 8, 0)
                && System.nanoTime() - login > 5_500_000_000L));

        int from = player.received.size();
        // The resent chunk and the queued update for chunk (1, 1) must each arrive at level 8;
        // darkening twice would lower 15 by 7 twice, to 1.
        server.sendChunk(player, 0, 0);
        ChunkHandler.updateChunk(world, 1, 1, Set.of(player), 8, false);
        assertTrue(tickAt(server, world, 13100, () -> player.received.size() >= from + 2));
        List<Object> all = List.copyOf(player.received);
        List<Object> received = all.subList(from, all.size());
        ClientboundLevelChunkWithLightPacket chunk = (ClientboundLevelChunkWithLightPacket) received.stream()
                .filter(packet -> packet instanceof ClientboundLevelChunkWithLightPacket).findFirst().get();
        assertEquals(Set.of(8), chunk.e().skyLevels());
        PacketPlayOutLightUpdate light = (PacketPlayOutLightUpdate) received.stream().filter(packet ->
                packet instanceof PacketPlayOutLightUpdate update && update.a() == 1 && update.c() == 1).findFirst().get();
        assertEquals(Set.of(8), light.d().skyLevels());
        server.stop();
    }

    @Test
    void netherIsUntouched() throws Exception {
        CraftServer server = TestServer.start(root);
        CraftWorld world = TestServer.world(server);
        CraftWorld nether = server.createWorld("world_nether", World.Environment.NETHER);
        CraftPlayer player = server.join("Overworld", world, true);
        CraftPlayer netherPlayer = server.join("Nether", nether, true);
        assertTrue(server.tickUntil(() -> {
            world.setTime(18000);
            nether.setTime(18000);
            return TestServer.allChunksAt(player, 0, 0);
        }, TestServer.TIMEOUT));

        // The nether player's 49 packets are all chunks at full sky light 15, with no light
        // updates, although the nether clock is also at 18000.
        assertEquals(49, netherPlayer.received.size());
        for (Object packet : netherPlayer.received) {
            assertEquals(Set.of(15), ((ClientboundLevelChunkWithLightPacket) packet).e().skyLevels());
        }
        assertFalse(netherPlayer.received.stream().anyMatch(packet -> packet instanceof PacketPlayOutLightUpdate));
        server.stop();
    }
}
