/*
 * Reads plain "key: value" settings from the plugin data folder, where config.yml fills
 * GLOBAL_CONFIG and every other .yml file becomes a Config for the world named after the file. A
 * lookup falls back from the file's own value to the global file's raw value and then to the
 * built-in DEFAULT_VALUES. Files are read as bytes first and parsed later on the primary server
 * thread; each load copies the parsed strings into the public typed fields through readValues.
 * Reading also appends any default keys missing from config.yml, with their header comments.
 * getConfig caches per-World results, and the cache is emptied on every parse.
 */
package software.talnefen.darkernights.model;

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

import software.talnefen.darkernights.DarkerNights;
import software.talnefen.darkernights.thread.Scheduler;

public final class Config {
    private static final Map<String, String[]> HEADERS = new HashMap<>();
    private static final Map<String, String> DEFAULT_VALUES = new LinkedHashMap<>();
    private static final Map<String, Config> CONFIG_BY_WORLD_NAME = new HashMap<>();
    /**
     * The weak keys let an unloaded World drop out of the cache without being removed here.
     */
    private static final WeakHashMap<World, Config> CONFIG_BY_WORLD = new WeakHashMap<>();
    private static final String DEFAULT_FILE_HEADER = "#DarkerNights Config";
    private static final String LINE_SEPARATOR = "\n";

    public static final Config GLOBAL_CONFIG = new Config();

    private void readValues() {
        // "database-lock" has no entry in DEFAULT_VALUES, so the explicit default true is what
        // applies when no file sets it.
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

    /**
     * Reads and parses synchronously; parseConfig moves the parsing onto the primary thread if
     * this is called from another one.
     */
    public static void init() throws IOException {
        parseConfig(loadConfigs());
    }

    /**
     * Files are read on DarkerNights.SINGLE_THREAD_IOEXECUTOR and parsed in a task handed to
     * Scheduler.runTask. The callback gets false only when reading fails, and then the current
     * settings stay as they are.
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
            Scheduler.runTask(DarkerNights.getInstance(), () -> {
                parseConfig(data);
                callback.accept(true);
            });
        });
    }

    public static Config getConfig(World world) {
        Config ret = CONFIG_BY_WORLD.get(world);
        if(ret == null) {
            // A world without its own file gets GLOBAL_CONFIG, and that choice is cached too.
            ret = CONFIG_BY_WORLD_NAME.getOrDefault(world.getName(), GLOBAL_CONFIG);
            CONFIG_BY_WORLD.put(world, ret);
        }
        return ret;
    }

    /**
     * A LinkedHashMap, so keys keep the order in which the file gave them.
     */
    private final HashMap<String, String> config = new LinkedHashMap<>();
    /**
     * Set only on world configs, where it points at GLOBAL_CONFIG; the global config has none.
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
     * Order of lookup is: this file's value, then a non-null dfl, then the defaults config's raw
     * map, then DEFAULT_VALUES. Every caller here passes null for dfl, so the last two steps
     * decide missing keys.
     */
    private String get(String key, String dfl) {
        String configured = config.get(key);
        if(configured == null) {
            if(dfl != null) return dfl;
            if(defaults == null) {
                configured = DEFAULT_VALUES.get(key);
            } else {
                configured = defaults.config.getOrDefault(key, DEFAULT_VALUES.get(key));
            }
        }
        return configured;
    }

    private boolean getBoolean(String key) {
        String configured = get(key, null);
        // Only a value starting with lowercase "t" counts as true: "true" or "t" give true, while
        // "True", "yes" or a missing key with no default give false.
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
        if(configured == null) return dfl;
        // Every non-digit is stripped, so "-25" becomes 25 and "3,306" becomes 3306. A value with
        // no digits gives 0 rather than dfl, and more digits than an int holds make parseInt throw
        // NumberFormatException.
        configured = configured.replaceAll("[^0-9]", "");
        return configured.isEmpty() ? 0 : Integer.parseInt(configured);
    }

    private String getString(String key) {
        String configured = get(key, null);
        // A missing key, such as one absent from both the file and DEFAULT_VALUES, comes back as
        // an empty string, never null.
        return configured == null ? "" : configured;
    }

    public void clearConfig() {
        config.clear();
    }

    public void loadDefaults() {
        clearConfig();
        readValues();
    }

    public void load(File file) throws IOException {
        // When the file is missing, the map already held is kept and only the typed fields are
        // refreshed.
        if(file != null && file.exists()) {
            load(new FileInputStream(file));
        } else {
            readValues();
        }
    }

    public void loadFromString(String string) {
        try {
            load(new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void load(InputStream in) throws IOException {
        // Parsing into a separate map first leaves the current settings untouched if reading
        // throws.
        Map<String, String> newConfig = new LinkedHashMap<>(config.size());
        load(in, newConfig);
        clearConfig();
        config.putAll(newConfig);
        readValues();
    }

    /**
     * Closes the stream in all cases. Lines starting with "#" and lines with no colon are skipped,
     * and the split is at the first colon, so "mysql-host: a:b" gives the value "a:b". A key seen
     * twice keeps its last value.
     */
    public static void load(InputStream in, Map<String, String> config) throws IOException {
        try (InputStream in0 = in) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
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
    }
    
    private static Map<String, byte[]> loadConfigs() throws IOException {
        DarkerNights plugin = DarkerNights.getInstance();
        File configFolder = plugin.getDataFolder();
        if(!configFolder.exists()) {
            configFolder.mkdirs();
        }
        Map<String, byte[]> ret = new HashMap<>();
        File globalConfigFile = new File(configFolder, "config.yml");
        if(globalConfigFile.exists()) {
            byte[] data = Files.readAllBytes(globalConfigFile.toPath());
            ret.put("config", data);

            Config temp = new Config();
            temp.load(new ByteArrayInputStream(data));
            // The existing file is only appended to; keys already present are left as written.
            temp.addMissingOptions(globalConfigFile);
        } else {
            Config temp = new Config();
            temp.loadDefaults();
            // With no config.yml present, this creates the file with the header and every default
            // key.
            temp.addMissingOptions(globalConfigFile);
        }
        // This runs after config.yml has been written, and config.yml is skipped by name, so
        // "world_nether.yml" is stored under "world_nether".
        for (File worldConfigFile : configFolder.listFiles(file -> file.getName().endsWith(".yml"))) {
            String name = worldConfigFile.getName();
            if(name.equals("config.yml")) continue;
            ret.put(name.substring(0, name.length() - ".yml".length()), Files.readAllBytes(worldConfigFile.toPath()));
        }
        return ret;
    }

    private static void parseConfig(Map<String, byte[]> data) {
        // Off the primary thread, the parse is re-run there and the caller blocks on join until it
        // ends; a failure there reaches the caller through join, while ThreadDeath is rethrown
        // inside the task instead.
        if(!Bukkit.isPrimaryThread()) {
            CompletableFuture<Void> complete = new CompletableFuture<>();
            Scheduler.runTask(DarkerNights.getInstance(), () -> {
                try {
                    parseConfig(data);
                } catch (Throwable thr) {
                    if(thr instanceof ThreadDeath) {
                        throw (ThreadDeath) thr;
                    }
                    complete.completeExceptionally(thr);
                    return;
                }
                complete.complete(null);
            });
            complete.join(); // block until the main thread has parsed the data
            return;
        }
        // Both lookups are emptied first so getConfig cannot hand out Config objects from before
        // the reload.
        CONFIG_BY_WORLD_NAME.clear();
        CONFIG_BY_WORLD.clear();

        byte[] defaultData = data.get("config");
        if(defaultData != null) {
            try {
                GLOBAL_CONFIG.load(new ByteArrayInputStream(defaultData));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            // Without a config.yml, the global config is emptied and falls back to DEFAULT_VALUES.
            GLOBAL_CONFIG.loadDefaults();
        }

        for(Map.Entry<String, byte[]> entry : data.entrySet()) {
            String worldName = entry.getKey();
            if(worldName.equals("config")) continue;
            byte[] fileData = entry.getValue();

            Config config = new Config();
            // A world file's missing keys resolve through GLOBAL_CONFIG's raw map, so the global
            // file must be loaded before this loop.
            config.setDefaults(GLOBAL_CONFIG);
            try {
                config.load(new ByteArrayInputStream(fileData));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            CONFIG_BY_WORLD_NAME.put(worldName, config);
        }
    }

    public void addMissingOptions(File file) throws IOException {
        // The file header is written only to a new or empty file; otherwise new lines are appended
        // after the existing text.
        boolean writeHeader = !file.exists() || file.length() == 0L;
        try (FileOutputStream fout = new FileOutputStream(file, true)) {
            try (OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(fout), StandardCharsets.UTF_8)) {
                if(writeHeader) {
                    out.append(DEFAULT_FILE_HEADER);
                }
                // Keys follow the insertion order of DEFAULT_VALUES. A missing "check-updates",
                // for example, appends a blank line, its two header lines, then "check-updates:
                // true".
                for(Map.Entry<String, String> entry : DEFAULT_VALUES.entrySet()) {
                    String key = entry.getKey();
                    String defaultValue = entry.getValue();
                    String configuredValue = config.get(key);
                    if(configuredValue != null) continue;
                    String[] header = HEADERS.get(key);
                    if(header != null) {
                        out.append(LINE_SEPARATOR);
                        for(String headerLine : header) {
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

    static {
        // The order of these puts sets the order in which addMissingOptions writes keys; only four
        // keys get a HEADERS entry.
        DEFAULT_VALUES.put("verbose", "true");
        DEFAULT_VALUES.put("use-mysql", "false");
        DEFAULT_VALUES.put("table-prefix", "co_");
        DEFAULT_VALUES.put("mysql-host", "127.0.0.1");
        DEFAULT_VALUES.put("mysql-port", "3306");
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
}
