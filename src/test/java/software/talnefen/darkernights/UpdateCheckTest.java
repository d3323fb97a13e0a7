/*
 * Serves version 9.9 from a local VersionServer and checks that the console announces it and that
 * /dn status appends it. The served version then changes to 10.0, and after /dn reload the test
 * waits for CheckUpdate to hold the new value before checking the status line again.
 */
package software.talnefen.darkernights;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.VersionServer;
import software.talnefen.darkernights.thread.CheckUpdate;

class UpdateCheckTest {
    @TempDir
    Path root;

    @Test
    void newerVersionIsNoticedAtStartShownByStatusAndAskedAgainOnReload() throws Exception {
        VersionServer site = new VersionServer("9.9");
        System.setProperty("darkernights.update-url", site.url());
        CraftServer server = TestServer.start(root);
        CraftPlayer player = server.join("Alex", TestServer.world(server), true);
        assertTrue(server.tickUntil(() -> server.getConsoleSender().messages.contains("DarkerNights v9.9 is now available."),
                TestServer.TIMEOUT));
        server.dispatchCommand(player, "dn status");
        assertTrue(player.messages.contains("§3Version: §fDarkerNights v1.0. (Latest Version: v9.9)"));

        // The version changes before the reload, so a status showing 10.0 can only come from a new
        // check and not from the start-up one.
        site.setVersion("10.0");
        server.dispatchCommand(player, "dn reload");
        // The test polls the static latest version instead of a message, so the next status check
        // runs only after the new result is stored.
        assertTrue(server.tickUntil(() -> "10.0".equals(CheckUpdate.latestVersion()), TestServer.TIMEOUT));
        server.dispatchCommand(player, "dn status");
        assertTrue(player.messages.contains("§3Version: §fDarkerNights v1.0. (Latest Version: v10.0)"));
        server.stop();
        site.stop();
    }
}
