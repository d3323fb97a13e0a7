/*
 * Drives the /dn commands through a test server with the plugin enabled and one operator. It
 * checks the exact chat lines each sub-command sends, the refusals and busy states of reload, and
 * how Config parses and merges files. Each test gets a fresh server in its own temporary
 * directory. Reload answers only once the main thread has ticked, so those tests tick until the
 * message appears.
 */
package software.talnefen.darkernights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.talnefen.darkernights.model.Config;
import software.talnefen.darkernights.model.Handler;

class CommandsTest {
    private static final String RELOADED = "§3DarkerNights §f- Configuration successfully reloaded.";

    @TempDir
    Path root;
    CraftServer server;
    CraftPlayer op;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(root);
        // The last argument true gives Alex the permissions that Guest, joined with false, lacks.
        op = server.join("Alex", TestServer.world(server), true);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private Path configFile() {
        return root.resolve("plugins/DarkerNights/config.yml");
    }

    @Test
    void statusShowsVersionDatabaseAndWorldEdit() {
        server.dispatchCommand(op, "dn status");
        assertEquals(List.of("§f----- §3DarkerNights §f-----", "§3Version: §fDarkerNights v1.0.",
                "§3Database: §fUsing SQLite.", "§3WorldEdit: §fIntegration disabled.",
                "§3Download: §fwww.plugin-site.example/download/", "§3Sponsor: §fwww.sponsor-host.example"), op.messages);
    }

    @Test
    void reloadRereadsTheConfigAndFindsWorldEditWhileTheMainThreadTicks() throws Exception {
        // Overwriting the config before the reload shows that reload reads the file again instead
        // of keeping the startup values.
        Files.writeString(configFile(), "use-mysql: true\n");
        // An empty plugin named WorldEdit, added straight to the plugin list, is enough for the
        // lookup by name that reload performs.
        JavaPlugin worldEdit = new JavaPlugin() {
        };
        worldEdit.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: WorldEdit\nversion: 7\nmain: WorldEdit\n".getBytes(StandardCharsets.UTF_8))), root.toFile());
        server.getPluginManager().getPlugins().add(worldEdit);

        server.dispatchCommand(op, "dn reload");
        assertTrue(server.tickUntil(() -> op.messages.contains(RELOADED), TestServer.TIMEOUT));
        server.dispatchCommand(op, "dn status");
        assertTrue(op.messages.contains("§3Database: §fUsing MySQL."));
        assertTrue(op.messages.contains("§3WorldEdit: §fIntegration enabled."));
    }

    @Test
    void reloadThatFailsSaysSo() throws Exception {
        // A port beyond the int range makes the reload fail; the test expects the failure line and
        // never the success line.
        Files.writeString(configFile(), "mysql-port: 99999999999\n");
        server.dispatchCommand(op, "dn reload");
        assertTrue(server.tickUntil(() -> op.messages.contains("§3DarkerNights §f- Unable to reload the configuration."),
                TestServer.TIMEOUT));
        assertFalse(op.messages.contains(RELOADED));
    }

    @Test
    void testPrintsLocationAndViewDistanceForPlayersOnly() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // Standard output and error are captured so the test can read what the test command prints
        // there; the finally block restores them even if dispatch throws.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            server.dispatchCommand(op, "dn test");
            // The console is not a player, so the command fails with a ClassCastException printed
            // to standard error, and the console gets no chat line.
            server.dispatchCommand(server.getConsoleSender(), "dn test");
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        assertEquals(List.of("§3DarkerNights §f- Darkening Current Chunk."), op.messages);
        assertTrue(out.toString().contains("player location: 8, 64, 8\nserver view distance: 3\n"));
        assertTrue(err.toString().contains("java.lang.ClassCastException"));
        assertFalse(server.getConsoleSender().messages.contains("§3DarkerNights §f- Darkening Current Chunk."));
    }

    @Test
    void refusals() throws Exception {
        // Guest is denied reload and status, while a bare dn and an unknown word both get the
        // usage line.
        CraftPlayer guest = server.join("Guest", TestServer.world(server), false);
        server.dispatchCommand(guest, "dn reload");
        server.dispatchCommand(guest, "dn status");
        server.dispatchCommand(guest, "dn");
        server.dispatchCommand(guest, "dn foo");
        String usage = "§3DarkerNights §f- Please use /dn <reload|status|test>.";
        String denied = "§3DarkerNights §f- You do not have permission to do that.";
        assertEquals(List.of(denied, denied, usage, usage), guest.messages);

        // The first reload waits for the main thread, which has not ticked yet.
        server.dispatchCommand(op, "dn reload");
        // The second reload arrives while the first still waits, so it is refused as busy, and
        // that refusal is the first message op receives.
        server.dispatchCommand(op, "dn reload");
        assertEquals("§3DarkerNights §f- Database busy. Please try again later.", op.messages.get(0));
        assertTrue(server.tickUntil(() -> op.messages.contains(RELOADED), TestServer.TIMEOUT));

        // Each static flag is reset right after its command so that it does not leak into later
        // commands. Index 0 is the busy line and index 1 the reload success, so the purge and
        // upgrade lines land at 2 and 3.
        Handler.purgeRunning = true;
        server.dispatchCommand(op, "dn reload");
        Handler.purgeRunning = false;
        Handler.converterRunning = true;
        server.dispatchCommand(op, "dn reload");
        Handler.converterRunning = false;
        assertEquals(List.of("§3DarkerNights §f- Purge in progress. Please try again later.",
                "§3DarkerNights §f- Upgrade in progress. Please try again later."), op.messages.subList(2, 4));
    }

    @Test
    void configRules() throws Exception {
        Map<String, String> values = new HashMap<>();
        // Lines starting with # and lines without a colon are skipped, and the value keeps
        // everything after the first colon, so db:3306 stays whole.
        Config.load(new ByteArrayInputStream("# mysql-host: commented\nmysql-host: db:3306\nno colon\n"
                .getBytes(StandardCharsets.UTF_8)), values);
        assertEquals(Map.of("mysql-host", "db:3306"), values);

        Config config = new Config();
        config.loadFromString("use-mysql: tRUE\ncheck-updates: True\nmysql-port: 33a06\n");
        assertTrue(config.MYSQL);
        assertFalse(config.CHECK_UPDATES);
        // An unparsable port such as 33a06 leaves the port at 3306.
        assertEquals(3306, config.MYSQL_PORT);

        Files.writeString(configFile(), "use-mysql: true\ntable-prefix: dn_\n");
        Files.writeString(root.resolve("plugins/DarkerNights/world.yml"), "table-prefix: w_\n");
        // Running init twice must not append keys again, so each key appears once in the written
        // file. The world file overrides only table-prefix, and the world still takes use-mysql
        // from the global file.
        Config.init();
        Config.init();
        Config world = Config.getConfig(TestServer.world(server));
        assertTrue(world.MYSQL);
        assertEquals("w_", world.PREFIX);
        assertEquals("dn_", Config.GLOBAL_CONFIG.PREFIX);
        String written = Files.readString(configFile());
        assertEquals(1, written.split("check-updates:", -1).length - 1);
        assertEquals(1, written.split("use-mysql:", -1).length - 1);
    }
}
