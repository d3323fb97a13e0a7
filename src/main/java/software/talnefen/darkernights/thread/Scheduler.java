/*
 * Thin wrappers over Bukkit's scheduler: runTask runs the task on the main thread at the next
 * tick, and the other runs it on an async worker after the delay in ticks.
 */
package software.talnefen.darkernights.thread;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Scheduler
{

    public static void runTask(Plugin plugin, Runnable task)
    {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public static void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay)
    {
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delay);
    }
}
