// Stand-in for CraftBukkit's scheduler: a task is due after its delay in ticks; on tick() the
// main thread runs the due sync tasks and hands the due async ones, in order, to a pool of one
// worker thread.
package org.bukkit.craftbukkit.v1_19_R3.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public class CraftScheduler implements BukkitScheduler {
    private record Task(long dueTick, Runnable runnable, boolean async) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private long currentTick;

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        schedule(task, 0, false);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        schedule(task, 0, true);
    }

    @Override
    public void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        schedule(task, delay, true);
    }

    private synchronized void schedule(Runnable runnable, long delay, boolean async) {
        tasks.add(new Task(currentTick + Math.max(delay, 1), runnable, async));
    }

    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.dueTick() <= currentTick && due.add(task));
        }
        for (Task task : due) {
            if (task.async()) {
                pool.execute(task.runnable());
            } else {
                try {
                    task.runnable().run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void shutdown() {
        pool.shutdown();
    }
}
