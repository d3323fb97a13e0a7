// Stand-in for Bukkit's org.bukkit.Server: the members DarkerNights and its runs call.
package org.bukkit;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();

    int getViewDistance();

    List<World> getWorlds();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    CommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();
}
