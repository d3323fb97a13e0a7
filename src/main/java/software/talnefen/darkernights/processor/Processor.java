/*
 * Drives the world light updates from a dedicated thread: run calls Cycle.dayNightCycle repeatedly
 * while Handler.serverRunning holds, aiming for one pass per second. The static running flag,
 * shared by all instances, lets startProcessor avoid launching a second loop, and an error that
 * escapes run clears the flag and disables the plugin.
 */
package software.talnefen.darkernights.processor;

import org.bukkit.Bukkit;

import software.talnefen.darkernights.DarkerNights;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.thread.Scheduler;

public class Processor implements Runnable, Thread.UncaughtExceptionHandler {
    
    /**
     * Volatile so the loop thread's writes are seen by callers of isRunning and startProcessor on
     * other threads.
     */
    private static volatile boolean running = false;
    
    private static void errorDelay() {
        try {
            Thread.sleep(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }                
    }
    
    public static boolean isRunning() {
        return running;
    }
    
    @Override
    public void run() {
        running = true;
        while (Handler.serverRunning) {
            try {
                long startTime = System.nanoTime();

                Cycle.dayNightCycle();

                long endTime = System.nanoTime();
                
                long totalTime = (endTime - startTime) / 1000000;
                // A pass taking 300 ms leaves a 700 ms sleep; one taking 1000 ms or more starts
                // the next pass at once.
                long sleepTime = 1000 - totalTime;
          
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After a caught failure the loop waits 30 seconds before trying again instead of
                // retrying every second.
                errorDelay();
            }
        }
        running = false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        running = false;
        e.printStackTrace();
        // An error escaping run ends the thread, so the plugin is disabled on the main thread.
        Scheduler.runTask(DarkerNights.getInstance(), () -> Bukkit.getPluginManager().disablePlugin(DarkerNights.getInstance()));
    }
    
    public static void startProcessor() {
        if (!running) {
            Thread processorThread = new Thread(new Processor());
            // The handler is a separate instance, which works because the running flag is static.
            processorThread.setUncaughtExceptionHandler(new Processor());
            processorThread.start();
        }
    }
}
