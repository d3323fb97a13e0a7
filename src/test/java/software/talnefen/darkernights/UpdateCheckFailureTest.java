/*
 * Points the update URL at a local port with no listener, then checks that the plug-in still
 * reports being enabled, that the console later gets a message starting with "Update check
 * failed", and that /dn status shows the plain version with no latest-version note.
 */
package software.talnefen.darkernights;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckFailureTest {
    @TempDir
    Path root;

    @Test
    void failedCheckIsSaidAndThePluginStillStarts() throws Exception {
        int closedPort;
        // Binding to port 0 lets the system pick a free port, and the socket closes at the end of
        // the try block, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("darkernights.update-url", "http://localhost:" + closedPort + "/version");
        CraftServer server = TestServer.start(root);
        CraftPlayer player = server.join("Alex", TestServer.world(server), true);
        assertTrue(server.getConsoleSender().messages.contains("DarkerNights has been successfully enabled!"));
        assertTrue(server.tickUntil(() -> server.getConsoleSender().messages.stream()
                .anyMatch(message -> message.startsWith("Update check failed")), TestServer.TIMEOUT));
        server.dispatchCommand(player, "dn status");
        assertTrue(player.messages.contains("§3Version: §fDarkerNights v1.0."));
        server.stop();
    }
}
