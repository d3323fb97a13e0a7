// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler. Delays are in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);

    void runTaskAsynchronously(Plugin plugin, Runnable task);

    void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
}
