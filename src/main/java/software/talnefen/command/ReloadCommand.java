/*
 * Handles the reload subcommand. It refuses while an upgrade or purge runs, or while the sender's
 * throttle entry is busy or under 100 ms old. Otherwise it marks the entry busy, reinitializes
 * Handler on a new thread, optionally starts an update check, reports the result, and releases the
 * entry.
 */
package software.talnefen.command;

import org.bukkit.command.CommandSender;

import software.talnefen.model.Config;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.thread.CheckUpdate;

public class ReloadCommand {

    /**
     * Whether the sender has permission is decided by the caller and passed in.
     */
    protected static void runCommand(final CommandSender player, boolean permission, String[] args) {
        if (permission) {
            if (Handler.converterRunning) {
                player.sendMessage("\u00a73DarkerNights \u00a7f- Upgrade in progress. Please try again later.");
                return;
            }
            if (Handler.purgeRunning) {
                player.sendMessage("\u00a73DarkerNights \u00a7f- Purge in progress. Please try again later.");
                return;
            }
            // The throttle key is the sender's name, and each entry is {Boolean busy, Long
            // timestamp}.
            if (Handler.lookupThrottle.get(player.getName()) != null) {
                Object[] lookupThrottle = Handler.lookupThrottle.get(player.getName());
                // Example: released at t=1000 and called again at t=1050 gives 50 < 100, so the
                // request is rejected.
                if ((boolean) lookupThrottle[0] || System.currentTimeMillis() - (long) lookupThrottle[1] < 100) {
                    player.sendMessage("\u00a73DarkerNights \u00a7f- Database busy. Please try again later.");
                    return;
                }
            }
            // Set Lookup Cooldown
            Handler.lookupThrottle.put(player.getName(), new Object[]{true, System.currentTimeMillis()});

            class BasicThread implements Runnable {

                @Override
                public void run() {
                    try {
                        // Initialization runs off the calling thread; false means the
                        // configuration could not be reloaded.
                        boolean reloaded = Handler.performInitialization(false);
                        if (Config.GLOBAL_CONFIG.CHECK_UPDATES){
                            // The update check runs on its own thread and is not awaited.
                            Thread checkUpdateThread = new Thread(new CheckUpdate(false, false));
                            checkUpdateThread.start();
                        }
                        player.sendMessage(reloaded ? "\u00a73DarkerNights \u00a7f- Configuration successfully reloaded." : "\u00a73DarkerNights \u00a7f- Unable to reload the configuration.");
                    } catch (Exception exception){
                        exception.printStackTrace();
                    }
                    // Remove Lookup Cooldown
                    Handler.lookupThrottle.put(player.getName(), new Object[]{false, System.currentTimeMillis()});
                }
            }

            Runnable runnable = new BasicThread();
            Thread thread = new Thread(runnable);
            thread.start();

        } else {
            player.sendMessage("\u00a73DarkerNights \u00a7f- You do not have permission to do that.");
        }
    }
}
