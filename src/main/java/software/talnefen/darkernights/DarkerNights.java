/*
 * Plugin entry point: on enable it records the shared instance and data-folder path, checks the
 * server and Java versions, registers listeners and the "dn" command, then runs Handler
 * initialization. Only if all of that succeeds does it start the Processor and metrics; any
 * failure logs a message and disables the plugin. On disable it clears Handler.serverRunning and
 * waits, up to a time limit, for the Processor to finish before logging shutdown.
 */
package software.talnefen.darkernights;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import software.talnefen.darkernights.bukkit.MetricsLite;
import software.talnefen.darkernights.command.CommandHandler;
import software.talnefen.darkernights.listener.ListenerHandler;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.processor.Processor;

public final class DarkerNights extends JavaPlugin
{

    /**
     * One named worker thread, so tasks handed to this executor run one at a time in the order
     * they were submitted.
     */
    public static final Executor SINGLE_THREAD_IOEXECUTOR = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "DarkerNights Single Thread IO Executor"));

    private static DarkerNights instance;

    public static DarkerNights getInstance() { return instance; }

    @Override
    public void onEnable()
    {
        instance = this;
        // The trailing separator lets Handler append file names directly to this path.
        Handler.path = this.getDataFolder().getPath() + File.separator;

        PluginDescriptionFile pluginDescription = this.getDescription();

        boolean start = performVersionChecks();
        if (start) {
            try
            {
                new ListenerHandler(this);

                getCommand("dn").setExecutor(CommandHandler.getInstance());

                // Runs only after the version checks pass; any exception from listener, command or
                // initialization setup counts as a failed start.
                start = Handler.performInitialization(true);
            } catch(Exception e) {
                e.printStackTrace();
                start = false;
            }
        }
        if (start) {
            Methods.console(pluginDescription.getName() + " has been successfully enabled!");

           Processor.startProcessor();

            try {
                int pluginId = 12249;
                // Metrics failures are swallowed so they can never stop a plugin that has already
                // started.
                new MetricsLite(this, pluginId);
            } catch (Exception e) {}

        } else {
            Methods.console(pluginDescription.getName() + " was unable to start.");
            // Reached when either the version checks or initialization failed.
            this.getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable()
    {
        safeShutdown(this);
    }

    private static boolean performVersionChecks()
    {

        try {

            final String requiredBukkitVersion = "1.16";
            // Splits on '-' or '.', so "1.16.5-R0.1-SNAPSHOT" gives "1", "16", ... and the
            // major.minor compared is "1.16".
            final String[] bukkitVersion = Bukkit.getServer().getBukkitVersion().split("-|\\.");
            // A true result from Methods.newVersion(current, required) is treated as the server
            // being too old.
            if (Methods.newVersion(bukkitVersion[0] + "." + bukkitVersion[1], requiredBukkitVersion)) {
                Methods.console("Spigot " + requiredBukkitVersion + " or higher is required.");
                return false;
            }

            final String requiredJavaVersion = "1.8";
            // Keeps only digits and dots and appends ".0", so "17" becomes "17.0" and still has a
            // second part; "1.8.0_292" becomes "1.8.0292.0" and compares as "1.8".
            String fixedJavaVersion = System.getProperty("java.version").replaceAll("[^0-9.]", "") + ".0";
            String[] javaVersion = fixedJavaVersion.split("\\.");

            if (Methods.newVersion(javaVersion[0] + "." + javaVersion[1], requiredJavaVersion)) {
                Methods.console("Java " + requiredJavaVersion + " or higher is required.");
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    private static void safeShutdown(DarkerNights plugin)
    {
        try {
            // Clearing this flag comes before the wait loop, which then polls every 100 ms for the
            // Processor to stop.
            Handler.serverRunning = false;
            long shutdownTime = System.currentTimeMillis();
            Methods.console("Finishing up light processing. Please wait...");
            while (Processor.isRunning()) {
                long time = System.currentTimeMillis();
                // Gives up after 30 s (30000 ms) so a stuck Processor cannot block server shutdown
                // indefinitely.
                if (time - shutdownTime >= 30000L) {
                    Methods.console("Shutdown time limit reached. Aborting and shutting down.");
                    break;
                }
                Thread.sleep(100L);
            }

            Methods.console("Success! Disabled DarkerNights v" + plugin.getDescription().getVersion());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
