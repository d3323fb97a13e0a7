/*
 * Registers a new player listener and a new chunk listener for the given plugin with Bukkit's
 * plugin manager; the constructor does all the work.
 */
package software.talnefen.darkernights.listener;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class ListenerHandler
{

    public ListenerHandler(JavaPlugin plugin)
    {
        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new PlayerListener(), plugin);
        pluginManager.registerEvents(new ChunkListener(), plugin);
    }
}
