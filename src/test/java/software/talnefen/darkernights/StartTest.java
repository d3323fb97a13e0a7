/*
 * Checks plugin start and stop. On a supported version the plugin writes the default config, sets
 * the dn executor, registers exactly two listeners and starts the Processor, which stops on
 * shutdown. A server reporting 1.15.2 gets the requirement message, and the plugin is left
 * disabled with none of this set up.
 */
package software.talnefen.darkernights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.talnefen.darkernights.command.CommandHandler;
import software.talnefen.darkernights.listener.ChunkListener;
import software.talnefen.darkernights.listener.PlayerListener;
import software.talnefen.darkernights.processor.Processor;

class StartTest {
    @TempDir
    Path root;

    @Test
    void startWritesConfigRegistersAndRunsUntilStopped() throws Exception {
        CraftServer server = TestServer.start(root);
        JavaPlugin plugin = server.getPluginManager().getPlugins().get(0);
        List<String> console = server.getConsoleSender().messages;
        assertTrue(console.contains("DarkerNights has been successfully enabled!"));

        List<String> config = Files.readAllLines(root.resolve("plugins/DarkerNights/config.yml"));
        assertEquals("#DarkerNights Config", config.get(0));
        // The default file opens with its header line and has eight comment lines and exactly ten
        // keys, each key read as the text before the first colon on a line holding ": ".
        assertEquals(8, config.stream().filter(line -> line.startsWith("# ")).count());
        assertEquals(Set.of("verbose", "use-mysql", "table-prefix", "mysql-host", "mysql-port", "mysql-database",
                "mysql-username", "mysql-password", "check-updates", "api-enabled"),
                config.stream().filter(line -> line.contains(": ")).map(line -> line.split(":")[0]).collect(Collectors.toSet()));

        assertSame(CommandHandler.getInstance(), plugin.getCommand("dn").getExecutor());
        // Only the listeners that ListenerHandler registers may appear, compared by class.
        assertEquals(Set.of(PlayerListener.class, ChunkListener.class),
                server.getPluginManager().getListeners().stream().map(Object::getClass).collect(Collectors.toSet()));
        // The Processor runs only after ticks, so the test ticks until it does.
        assertTrue(server.tickUntil(Processor::isRunning, TestServer.TIMEOUT));

        server.stop();
        assertFalse(Processor.isRunning());
        assertTrue(console.contains("Success! Disabled DarkerNights v1.0"));
    }

    @Test
    void tooOldServerDisablesThePlugin() throws Exception {
        // Built directly, not through TestServer.start, so that it reports an old version; the
        // plugin is then loaded and enabled by hand.
        CraftServer server = new CraftServer(root.toFile(), "1.15.2-R0.1-SNAPSHOT", 3);
        server.createWorld("world", World.Environment.NORMAL);
        JavaPlugin plugin = server.loadPlugin();
        server.getPluginManager().enablePlugin(plugin);

        List<String> console = server.getConsoleSender().messages;
        assertTrue(console.contains("Spigot 1.16 or higher is required."));
        assertTrue(console.contains("DarkerNights was unable to start."));
        assertFalse(plugin.isEnabled());
        // No executor shows the plugin stopped before setting up its command.
        assertNull(plugin.getCommand("dn").getExecutor());
        assertFalse(Processor.isRunning());
        server.stop();
    }
}
