// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing key gives NullPointerException here, InvalidDescriptionException in Bukkit.
        name = map.get("name").toString();
        version = map.get("version").toString();
        main = map.get("main").toString();
        Map<String, Object> commandMap = (Map<String, Object>) map.get("commands");
        commands = commandMap == null ? Set.of() : commandMap.keySet();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /**
     * Bukkit returns a map keyed by command name.
     */
    public Set<String> getCommands() {
        return commands;
    }
}
