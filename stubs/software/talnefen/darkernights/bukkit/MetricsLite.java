// Stand-in for the bStats metrics client (MetricsLite), a telemetry service: it sends nothing.
// It ships in the plug-in jar, as the shaded client would.
package software.talnefen.darkernights.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class MetricsLite {
    public MetricsLite(JavaPlugin plugin) {
    }

    public MetricsLite(JavaPlugin plugin, int pluginId) {
    }
}
