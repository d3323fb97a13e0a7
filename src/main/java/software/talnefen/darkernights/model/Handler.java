package software.talnefen.darkernights.model;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;

import org.bukkit.Bukkit;

import software.talnefen.darkernights.thread.CheckUpdate;

public class Handler
{

    public static String path = "";
    public static volatile boolean serverRunning = false;
    public static boolean converterRunning = false;
    public static boolean purgeRunning = false;
    public static boolean worldeditEnabled = false;
    public static boolean isPaper = false;
    /**
     * Sender name → {busy flag, last timestamp in ms}, as ReloadCommand keeps it.
     */
    public static ConcurrentHashMap<String, Object[]> lookupThrottle = new ConcurrentHashMap<>();

    /**
     * Loads the configuration and detects WorldEdit and Paper. At startup it also marks the server
     * running and starts the update check. Returns false, after printing the stack trace, when a
     * step fails.
     */
    public static boolean performInitialization(boolean startup)
    {
        try {
            Config.init();
            worldeditEnabled = Bukkit.getPluginManager().getPlugin("WorldEdit") != null;
            try {
                Class.forName("com.destroystokyo.paper.ParticleBuilder");
                isPaper = true;
            } catch (ClassNotFoundException e) {
                isPaper = false;
            }
            if (startup) {
                serverRunning = true;
                if (Config.GLOBAL_CONFIG.CHECK_UPDATES) {
                    new Thread(new CheckUpdate(true, true)).start();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Field skyList = null;

    /**
     * The field of the light data that holds its sky-light sections, one 2048-byte array each. It
     * is looked up once, as every light and chunk packet passes here.
     */
    public static Field getSkyList() throws NoSuchFieldException
    {
        if (skyList == null) {
            Field field = ClientboundLightUpdatePacketData.class.getDeclaredField("e");
            field.setAccessible(true);
            skyList = field;
        }
        return skyList;
    }
}
