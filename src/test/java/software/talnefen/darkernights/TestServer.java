/*
 * Helpers shared by the tests. start builds a server reporting 1.19.4 with one normal world named
 * world and the plugin loaded and enabled. The other helpers read back worlds, chunk keys and the
 * packets a player received, and allChunksAt combines sentChunks with light updates to tell
 * whether darkening reached every chunk.
 */
package software.talnefen.darkernights;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.PacketPlayOutLightUpdate;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;

/** The stand-in server with DarkerNights enabled, and what its players received. */
final class TestServer {
    static final long TIMEOUT = 30000;

    static CraftServer start(Path root) throws Exception {
        // The 3 is the view distance the test command reports, which gives the 49 chunks, (2·3 +
        // 1)², that the tests expect.
        CraftServer server = new CraftServer(root.toFile(), "1.19.4-R0.1-SNAPSHOT", 3);
        server.createWorld("world", World.Environment.NORMAL);
        server.getPluginManager().enablePlugin(server.loadPlugin());
        return server;
    }

    static CraftWorld world(CraftServer server) {
        return (CraftWorld) server.getWorlds().get(0);
    }

    static long key(int x, int z) {
        // Packs x into the low 32 bits and z into the high 32, masking so that negatives stay in
        // their half: key(1, 1) is 4294967297 and key(-1, 0) is 4294967295.
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    /** The chunks that the player was sent, as (x, z). */
    static Set<List<Integer>> sentChunks(CraftPlayer player) {
        return player.received.stream().filter(packet -> packet instanceof ClientboundLevelChunkWithLightPacket)
                .map(packet -> (ClientboundLevelChunkWithLightPacket) packet)
                .map(chunk -> List.of(chunk.a(), chunk.c())).collect(Collectors.toSet());
    }

    /** True when each of the 49 chunks sent has had, from packet index "from" on, a light update at the level. */
    static boolean allChunksAt(CraftPlayer player, int level, int from) {
        // Copying first keeps the check steady while the server thread adds packets, and from is
        // clamped to the list size.
        List<Object> received = List.copyOf(player.received);
        Set<List<Integer>> lit = received.subList(Math.min(from, received.size()), received.size()).stream()
                .filter(packet -> packet instanceof PacketPlayOutLightUpdate).map(packet -> (PacketPlayOutLightUpdate) packet)
                .filter(light -> light.d().skyLevels().equals(Set.of(level)))
                .map(light -> List.of(light.a(), light.c())).collect(Collectors.toSet());
        Set<List<Integer>> sent = sentChunks(player);
        return sent.size() == 49 && lit.containsAll(sent);
    }
}
