/*
 * Plugin entry point that wires startup and shutdown together. On enable it stores the static
 * instance and the data-folder path, checks the server and Java versions, and registers the
 * listeners and the "dn" command. It then creates the data folder and initializes Handler, and
 * only on full success starts the Processor and metrics; any failure disables the plugin again. On
 * disable it clears Handler.serverRunning and polls Processor.isRunning for up to 30 seconds
 * before reporting shutdown.
 */
package software.talnefen;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import software.talnefen.darkernights.Methods;
import software.talnefen.darkernights.bukkit.MetricsLite;
import software.talnefen.darkernights.command.CommandHandler;
import software.talnefen.darkernights.listener.ListenerHandler;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.processor.Processor;

public final class DarkerNights extends JavaPlugin {

    /**
     * Shared executor backed by one named thread, so tasks submitted to it run one at a time in
     * submission order.
     */
    public static final Executor SINGLE_THREAD_IOEXECUTOR = Executors.newSingleThreadExecutor((runnable) -> new Thread(runnable, "DarkerNights Single Thread IO Executor"));
    private static DarkerNights instance;

    /**
     * Returns null until onEnable has run, because the instance is assigned there.
     */
    public static DarkerNights getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // The trailing separator lets other code append plain file names to Handler.path.
        Handler.path = getDataFolder().getPath() + File.separator;
        PluginDescriptionFile pluginDescription = getDescription();
        // When the version checks fail, the whole try block is skipped and execution falls
        // straight to the disable branch.
        boolean start = performVersionChecks();
        if (start) {
            try {
                new ListenerHandler(this);
                // getCommand returns null if "dn" is not declared in the plugin description; the
                // resulting NullPointerException is caught below and treated as a failed start.
                getCommand("dn").setExecutor(CommandHandler.getInstance());
                // mkdir creates only the last directory level, and its result is not checked here.
                if (!new File(Handler.path).exists()) {
                    new File(Handler.path).mkdir();
                }

                // The result of Handler initialization alone decides whether the plugin starts.
                start = Handler.performInitialization(true);
            } catch (Exception exception) {
                exception.printStackTrace();
                start = false;
            }
        }

        if (start) {
            Methods.console(pluginDescription.getName() + " has been successfully enabled!");
            Processor.startProcessor();

            // A metrics failure is swallowed on purpose so that it cannot stop a plugin that has
            // already started.
            try {
                new MetricsLite(this);
            } catch (Exception exception) {

            }
        } else {
            Methods.console(pluginDescription.getName() + " was unable to start.");
            // Disabling the plugin here also runs onDisable and safeShutdown.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        safeShutdown(this);
    }

    /**
     * Returns false when either version is too old or anything throws; a true result from
     * Methods.newVersion is treated as "below the required version". For example,
     * "1.16.3-R0.1-SNAPSHOT" splits on '-' and '.' into 1, 16, 3, R0, 1, SNAPSHOT, so "1.16" is
     * compared with "1.16".
     */
    private static boolean performVersionChecks() {
        try {
            String requiredBukkitVersion = "1.16";
            String[] bukkitVersion = Bukkit.getServer().getBukkitVersion().split("-|\\.");
            if (Methods.newVersion(bukkitVersion[0] + "." + bukkitVersion[1], requiredBukkitVersion)) {
                Methods.console("Spigot " + requiredBukkitVersion + " or higher is required.");
                return false;
            }

            // Add a 0 to the end to aid standardization
            String requiredJavaVersion = "1.8";
            String javaVersionString = System.getProperty("java.version").replaceAll("[^0-9.]", "");
            // Java "17" has no dot; with ".0" appended it becomes "17.0", so index 1 exists.
            // "1.8.0_292" becomes "1.8.0292.0", so "1.8" is compared.
            javaVersionString += ".0";
            String[] javaVersion = javaVersionString.split("\\.");
            if (Methods.newVersion(javaVersion[0] + "." + javaVersion[1], requiredJavaVersion)) {
                Methods.console("Java " + requiredJavaVersion + " or higher is required.");
                return false;
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private static void safeShutdown(DarkerNights plugin) {
        try {
            // Disable Server Running Flag
            Handler.serverRunning = false;
            long shutdownTime = System.currentTimeMillis();

            // Wait for light processing to finish
            long time;
            Methods.console("Finishing up light processing. Please wait...");
            while (Processor.isRunning()) {
                time = System.currentTimeMillis();
                // The wait is capped at 30000 ms and the state is polled every 100 ms, so there
                // are at most about 300 polls.
                if (time - shutdownTime >= 30000) {
                    Methods.console("Shutdown time limit reached. Aborting and shutting down.");
                    break;
                }
                Thread.sleep(100);
            }

            // Printed even when the time limit was hit and the processor may still be running.
            Methods.console("Success! Disabled DarkerNights v" + plugin.getDescription().getVersion());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
