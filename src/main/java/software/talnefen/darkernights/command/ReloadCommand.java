/*
 * Handles the reload subcommand: after permission, converter and purge checks, it re-runs Handler
 * initialization on a new thread and reports the result to the sender. A per-sender entry in
 * Handler.lookupThrottle, holding a busy flag and a timestamp, keeps one sender from starting
 * overlapping or rapid reloads.
 */
package software.talnefen.darkernights.command;

import org.bukkit.command.CommandSender;

import software.talnefen.darkernights.model.Config;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.thread.CheckUpdate;

public class ReloadCommand {

    protected static void runCommand(CommandSender player, boolean permission, String[] args) {

      if (permission) {

          if (Handler.converterRunning) {
              player.sendMessage("§3DarkerNights §f- Upgrade in progress. Please try again later.");
              return;
          }

          if (Handler.purgeRunning) {
              player.sendMessage("§3DarkerNights §f- Purge in progress. Please try again later.");
              return;
          }

          // The throttle entry is [busy, lastUpdateMillis]; a sender is refused while a reload is
          // running or within 100 ms of the last update, e.g. one finishing at t refuses another
          // at t+50 ms.
          if (Handler.lookupThrottle.get(player.getName()) != null) {
              Object[] lookupThrottle = Handler.lookupThrottle.get(player.getName());
              if ((Boolean)lookupThrottle[0] || (System.currentTimeMillis() - (Long)lookupThrottle[1] < 100)) {
                  player.sendMessage("§3DarkerNights §f- Database busy. Please try again later.");
                  return;
              }
          }

          // Marked busy before the thread starts, so a second request arriving meanwhile is
          // refused.
          Handler.lookupThrottle.put(player.getName(), new Object[]{true, System.currentTimeMillis()});

          class BasicThread implements Runnable {

              @Override
              public void run() {
                  try {
                      // Passing false distinguishes this reload from the startup initialization,
                      // which passes true.
                      boolean reloaded = Handler.performInitialization(false);
                      if (Config.GLOBAL_CONFIG.CHECK_UPDATES) {
                          Thread checkUpdateThread = new Thread(new CheckUpdate(false, false));
                          checkUpdateThread.start();
                      }
                      player.sendMessage(reloaded ? "§3DarkerNights §f- Configuration successfully reloaded." : "§3DarkerNights §f- Unable to reload the configuration.");
                  }
                  catch (Exception e) {
                      e.printStackTrace();
                  }
                  // Placed after the catch so the busy flag is cleared even when initialization
                  // throws.
                  Handler.lookupThrottle.put(player.getName(), new Object[]{false, System.currentTimeMillis()});
              }
          }

          Runnable runnable = new BasicThread();
          Thread thread = new Thread(runnable);
          thread.start();
      }
         else {
          player.sendMessage("§3DarkerNights §f- You do not have permission to do that.");
      }
    }
}
