// Stand-in for Bukkit's SimplePluginManager: loads the plug-in that plugin.yml names, enables and
// disables it, and calls the @EventHandler methods of the listeners registered with it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class SimplePluginManager implements PluginManager {
    private record Registration(Listener listener, Method method, EventPriority priority) {
    }

    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    /** Loads the plug-in whose plugin.yml is on the class path, with the data folder plugins/<name>/. */
    public JavaPlugin loadPlugin(Server server, File pluginsFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = Class.forName(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()));
        plugins.add(plugin);
        return plugin;
    }

    /**
     * Bukkit returns a Plugin[] array; this gives the stub's own list.
     */
    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /**
     * Only flips the state; Bukkit also unregisters the plug-in's listeners and cancels its tasks.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getDescription().getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored; Bukkit refuses to register for a disabled plug-in.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) {
                method.setAccessible(true);
                registrations.add(new Registration(listener, method, handler.priority()));
            }
        }
    }

    public List<Listener> getListeners() {
        return registrations.stream().map(Registration::listener).distinct().toList();
    }

    /** Calls, from LOWEST to MONITOR, each handler that takes exactly the event's class. */
    @Override
    public void callEvent(Event event) {
        List<Registration> handlers = new ArrayList<>();
        for (Registration registration : registrations) {
            if (registration.method().getParameterTypes()[0] == event.getClass()) {
                handlers.add(registration);
            }
        }
        handlers.sort(Comparator.comparing(Registration::priority));
        // Handlers run even after setCancelled, as this stub has no ignoreCancelled.
        for (Registration registration : handlers) {
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }
}
