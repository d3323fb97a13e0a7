// The example, the stand-in server's part: it starts the stand-in server with one world, loads and
// enables DarkerNights, lets one player join, runs /dn status, reload and test, makes it night,
// ticks until the darkened light arrives, prints what was received and disables the plug-in.
package example;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.PacketPlayOutLightUpdate;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;

public final class Example {
    public static void main(String[] args) throws Exception {
        CraftServer server = new CraftServer(new File("."), "1.19.4-R0.1-SNAPSHOT", 3);
        CraftWorld world = server.createWorld("world", World.Environment.NORMAL);
        world.setTime(6000);
        server.getPluginManager().enablePlugin(server.loadPlugin());

        CraftPlayer player = server.join("Alex", world, true);
        server.dispatchCommand(player, "dn status");
        server.dispatchCommand(player, "dn reload");
        server.dispatchCommand(player, "dn test");
        server.tickUntil(() -> player.messages.stream().anyMatch(message -> message.contains("reloaded")), 30000);

        System.out.println("Setting the time to 18000 (night).");
        world.setTime(18000);
        long chunks = player.received.stream().filter(packet -> packet instanceof ClientboundLevelChunkWithLightPacket).count();
        server.tickUntil(() -> darkenedChunks(player) >= chunks, 30000);

        Map<String, Integer> received = new TreeMap<>();
        for (Object packet : player.received) {
            if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
                received.merge("chunk packets with sky light " + chunk.e().skyLevels(), 1, Integer::sum);
            } else if (packet instanceof PacketPlayOutLightUpdate light) {
                received.merge("light updates with sky light " + light.d().skyLevels(), 1, Integer::sum);
            }
        }
        received.forEach((kind, count) -> System.out.println("Alex received " + count + " " + kind));
        System.out.println("Alex's messages: " + player.messages);
        System.out.println("Console: " + server.getConsoleSender().messages);
        server.stop();
    }

    /** The chunks for which the player has received a light update with no sky light left. */
    private static long darkenedChunks(CraftPlayer player) {
        return player.received.stream().filter(packet -> packet instanceof PacketPlayOutLightUpdate)
                .map(packet -> (PacketPlayOutLightUpdate) packet).filter(light -> light.d().skyLevels().equals(Set.of(0)))
                .map(light -> List.of(light.a(), light.c())).distinct().count();
    }
}
