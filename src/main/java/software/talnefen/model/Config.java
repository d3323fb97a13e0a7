/*
 * Reads the plugin's settings from plain key: value files in the plugin data folder: config.yml
 * for all worlds plus one <world name>.yml per world. init, or asyncReload on the I/O executor,
 * reads every file's bytes in loadConfigs, which also appends missing default options to
 * config.yml. parseConfig then, on the main thread, reloads GLOBAL_CONFIG in place and builds one
 * Config per world file with GLOBAL_CONFIG as its defaults. getConfig resolves a World to its
 * Config, and every load ends in readValues, which copies settings into the public fields.
 */
package software.talnefen.model;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;

import software.talnefen.DarkerNights;

public final class Config {

    /**
     * Comment lines that addMissingOptions writes above a key it appends; keys without an entry
     * get none.
     */
    private static final Map<String, String[]> HEADERS = new HashMap<>();
    /**
     * Fallback values for get and the options addMissingOptions appends; a LinkedHashMap, so they
     * are written in the order put below.
     */
    private static final Map<String, String> DEFAULT_VALUES = new LinkedHashMap<>();
    private static final Map<String, Config> CONFIG_BY_WORLD_NAME = new HashMap<>();
    /**
     * Cache for getConfig with weak keys, so an unreferenced World can be dropped; cleared on each
     * parse so a reload is picked up.
     */
    private static final WeakHashMap<World, Config> CONFIG_BY_WORLD = new WeakHashMap<>();
    
    private static final String DEFAULT_FILE_HEADER = "#DarkerNights Config"; // Initial comment line, prepended to the top of a new file
    private static final String LINE_SEPARATOR = "\n";

    static {
        DEFAULT_VALUES.put("verbose", "true");
        DEFAULT_VALUES.put("use-mysql", "false");
        DEFAULT_VALUES.put("table-prefix", "co_");
        DEFAULT_VALUES.put("mysql-host", "127.0.0.1");
        DEFAULT_VALUES.put("mysql-port", "3306"); // Default port for MySQL
        DEFAULT_VALUES.put("mysql-database", "database");
        DEFAULT_VALUES.put("mysql-username", "root");
        DEFAULT_VALUES.put("mysql-password", "");
        DEFAULT_VALUES.put("check-updates", "true");
        DEFAULT_VALUES.put("api-enabled", "true");
                
        HEADERS.put("verbose", new String[] {
            "# If enabled, extra data is displayed when doing rollbacks and restores.",
            "# If disabled, you can manually trigger it in-game by adding \"#verbose\"",
            "# to the end of your rollback statement."
        });
        HEADERS.put("use-mysql", new String[] {
            "# MySQL is optional and not required.",
            "# If you prefer to use MySQL, enable the following and fill out the fields."
        });
        HEADERS.put("check-updates", new String[] {
            "# If enabled, DarkerNights will check for updates when your server starts up.",
            "# If an update is available, you'll be notified via your server console."
        });
        HEADERS.put("api-enabled", new String[] {
            "# If enabled, other plugins will be able to utilize the DarkerNights API."
        });
    }
    
    /**
     * Each line not starting with # is split at its first colon and both sides trimmed, so "host:
     * a:b" gives key "host" and value "a:b"; lines without a colon are ignored and a later
     * duplicate key overwrites an earlier one. The stream is closed when reading ends.
     */
    public static void load(InputStream in, Map<String, String> config) throws IOException {
        try (InputStream in0 = in; BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.startsWith("#")) {
                    int split = line.indexOf(':');
                    if (split != -1) {
                        String key = line.substring(0, split).trim();
                        String value = line.substring(split + 1).trim();
                        config.put(key, value);
                    }
                }
            }
        }
    }
    
    /**
     * Returns config.yml's bytes under "config" and every other .yml file under its name without
     * the extension. It also writes config.yml: missing options are appended, or an absent file is
     * created with every default and no "config" entry is returned, so parseConfig uses
     * loadDefaults.
     */
    private static Map<String, byte[]> loadConfigs() throws IOException {
        DarkerNights plugin = DarkerNights.getInstance();
        File configFolder = plugin.getDataFolder();
        if (!configFolder.exists()) {
            configFolder.mkdirs();
        }
        Map<String, byte[]> ret = new HashMap<>();
        File globalConfigFile = new File(configFolder, "config.yml");
        if (globalConfigFile.exists()) {
            // Read before the append below, so the returned bytes lack the options added now; get
            // still supplies those from DEFAULT_VALUES.
            byte[] data = Files.readAllBytes(globalConfigFile.toPath());
            ret.put("config", data);
            Config temp = new Config();
            // temp only records which keys the file already has, so addMissingOptions appends just
            // the absent ones.
            temp.load(new ByteArrayInputStream(data));
            temp.addMissingOptions(globalConfigFile);
        } else {
            Config temp = new Config();
            temp.loadDefaults();
            temp.addMissingOptions(globalConfigFile);
        }
        for (File worldConfigFile : configFolder.listFiles((file) -> file.getName().endsWith(".yml"))) {
            String name = worldConfigFile.getName();
            if (!name.equals("config.yml")) {
                ret.put(name.substring(0, name.length() - ".yml".length()), Files.readAllBytes(worldConfigFile.toPath()));
            }
        }
        return ret;
    }
    
    private static void parseConfig(Map<String, byte[]> data) {
        // Parsing must happen on the main thread; hop over and wait for it otherwise
        if (!Bukkit.isPrimaryThread()) {
            // The calling thread blocks on join until the main-thread run finishes; an exception
            // from it is rethrown by join, wrapped in a CompletionException.
            CompletableFuture<Void> complete = new CompletableFuture<>();
            Bukkit.getScheduler().runTask(DarkerNights.getInstance(), () -> {
                try {
                    parseConfig(data);
                } catch (Throwable thr) {
                    if (thr instanceof ThreadDeath) {
                        throw (ThreadDeath) thr;
                    }
                    complete.completeExceptionally(thr);
                    return;
                }
                complete.complete(null);
            });
            complete.join();
            return;
        }
        // Emptied first so worlds whose file is gone fall back to GLOBAL_CONFIG and getConfig
        // resolves each World again.
        CONFIG_BY_WORLD_NAME.clear();
        CONFIG_BY_WORLD.clear();
        
        byte[] defaultData = data.get("config");
        if (defaultData != null) {
            try {
                // Reloaded in place, so code holding GLOBAL_CONFIG and every per-world Config
                // reading it as defaults see the new values.
                GLOBAL_CONFIG.load(new ByteArrayInputStream(defaultData));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            GLOBAL_CONFIG.loadDefaults();
        }
        for (Map.Entry<String, byte[]> entry : data.entrySet()) {
            String worldName = entry.getKey();
            if (worldName.equals("config")) {
                continue;
            }
            byte[] fileData = entry.getValue();
            Config config = new Config();
            // Set before load because load ends in readValues, which already consults the defaults
            // for keys the world file lacks.
            config.setDefaults(GLOBAL_CONFIG);
            try {
                config.load(new ByteArrayInputStream(fileData));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            CONFIG_BY_WORLD_NAME.put(worldName, config);
        }
    }
    
    private void readValues() {
        // database-lock has no DEFAULT_VALUES entry, so it is true unless this file or, for a
        // world config, config.yml sets it.
        DATABASE_LOCK = getBoolean("database-lock", true);

        VERBOSE = getBoolean("verbose");

        MYSQL = getBoolean("use-mysql");

        PREFIX = getString("table-prefix");

        MYSQL_HOST = getString("mysql-host");
        MYSQL_PORT = getInt("mysql-port");
        MYSQL_DATABASE = getString("mysql-database");
        MYSQL_USERNAME = getString("mysql-username");
        MYSQL_PASSWORD = getString("mysql-password");
        CHECK_UPDATES = getBoolean("check-updates");
        API_ENABLED = getBoolean("api-enabled");
    }
    
    public static void init() throws IOException {
        parseConfig(loadConfigs());
    }
    
    /**
     * The callback runs with false on the I/O executor thread when reading fails, and with true on
     * the main thread after parsing.
     */
    public static void asyncReload(Consumer<Boolean> callback) {
        DarkerNights.SINGLE_THREAD_IOEXECUTOR.execute(() -> {
            Map<String, byte[]> data;
            try {
                data = loadConfigs();
            } catch (Exception ex) {
                DarkerNights.getInstance().getLogger().log(Level.WARNING, "Failed to load data for config reload", ex);
                callback.accept(false);
                return;
            }
            Bukkit.getScheduler().runTask(DarkerNights.getInstance(), () -> {
                parseConfig(data);
                callback.accept(true);
            });
        });
    }
    
    /**
     * The first lookup picks the per-world Config by name, else GLOBAL_CONFIG, and caches it until
     * the next parse clears the cache.
     */
    public static Config getConfig(World world) {
        Config ret = CONFIG_BY_WORLD.get(world);
        if (ret == null) {
            ret = CONFIG_BY_WORLD_NAME.getOrDefault(world.getName(), GLOBAL_CONFIG);
            CONFIG_BY_WORLD.put(world, ret);
        }
        return ret;
    }

    public static final Config GLOBAL_CONFIG = new Config();

    private final HashMap<String, String> config = new LinkedHashMap<>();
    /**
     * Parent read by get for keys this config lacks; parseConfig sets it to GLOBAL_CONFIG for
     * world configs, and it stays null for GLOBAL_CONFIG.
     */
    private Config defaults;
    
    public String PREFIX;
    public String MYSQL_HOST;
    public String MYSQL_DATABASE;
    public String MYSQL_USERNAME;
    public String MYSQL_PASSWORD;
    public boolean DATABASE_LOCK;
    public boolean VERBOSE;
    public boolean MYSQL;
    public boolean CHECK_UPDATES;
    public boolean API_ENABLED;
    public int MYSQL_PORT;
    
    public void setDefaults(Config defaults) {
        this.defaults = defaults;
    }
    
    /**
     * Lookup order: own value, then dfl if non-null, then the defaults' map, then DEFAULT_VALUES.
     * Only one parent level is read, through defaults.config directly.
     */
    private String get(String key, String dfl) {
        String configured = config.get(key);
        if (configured == null) {
            if (dfl != null) {
                return dfl;
            }
            if (defaults == null) {
                configured = DEFAULT_VALUES.get(key);
            } else {
                configured = defaults.config.getOrDefault(key, DEFAULT_VALUES.get(key));
            }
        }
        return configured;
    }

    private boolean getBoolean(String key) {
        String configured = get(key, null);
        // Case-sensitive: any value starting with lowercase t is true, so "true" and "t" are true,
        // "True" and "yes" false; a missing key is false.
        return configured != null && configured.startsWith("t");
    }

    private boolean getBoolean(String key, boolean dfl) {
        String configured = get(key, null);
        return configured == null ? dfl : configured.startsWith("t");
    }

    private int getInt(String key) {
        return getInt(key, 0);
    }

    private int getInt(String key, int dfl) {
        String configured = get(key, null);
        if (configured == null) {
            return dfl;
        }
        // Non-digits are dropped first: "3,306" gives 3306, "-5" gives 5, and a value with no
        // digits gives 0 rather than dfl; more digits than an int holds make parseInt throw
        // NumberFormatException.
        configured = configured.replaceAll("[^0-9]", "");
        return configured.isEmpty() ? 0 : Integer.parseInt(configured);
    }

    private String getString(String key) {
        String configured = get(key, null);
        return configured == null ? "" : configured;
    }
    
    public void clearConfig() {
        config.clear();
    }

    public void loadDefaults() {
        clearConfig();
        readValues();
    }
    
    /**
     * A missing file keeps the current map and only refreshes the fields from it.
     */
    public void load(File file) throws IOException {
        if (file == null || !file.exists()) {
            readValues();
            return;
        }
        load(new FileInputStream(file));
    }
 
    public void loadFromString(String string) {
        try {
            load(new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Parsing into a fresh map first means a read failure leaves this config unchanged; old values
     * are replaced only after the whole stream was read.
     */
    public void load(InputStream in) throws IOException {
        Map<String, String> newConfig = new LinkedHashMap<>(config.size());
        load(in, newConfig);
        clearConfig();
        config.putAll(newConfig);
        readValues();
    }

    public void addMissingOptions(File file) throws IOException {
        // The file is opened for appending, and the header line is written only when it is new or
        // empty.
        boolean writeHeader = !file.exists() || file.length() == 0;
        try (FileOutputStream fout = new FileOutputStream(file, true); OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(fout), StandardCharsets.UTF_8)) {
            if (writeHeader) {
                out.append(DEFAULT_FILE_HEADER);
            }

            for (Map.Entry<String, String> entry : DEFAULT_VALUES.entrySet()) {
                String key = entry.getKey();
                String defaultValue = entry.getValue();
                String configuredValue = config.get(key);

                if (configuredValue != null) {
                    continue;
                }

                String[] header = HEADERS.get(key);

                // Each appended entry starts on a new line: a blank line and its header lines if
                // it has any, then "key: value".
                if (header != null) {
                    out.append(LINE_SEPARATOR);
                    for (String headerLine : header) {
                        out.append(LINE_SEPARATOR);
                        out.append(headerLine);
                    }
                }
                out.append(LINE_SEPARATOR);
                out.append(key);
                out.append(": ");
                out.append(defaultValue);
            }
        }
    }
}
