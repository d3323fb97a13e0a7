/*
 * Fetches the newest released version as one text line on a thread of its own and keeps it for
 * latestVersion(). When notify is set, it prints a console notice if Methods.newVersion finds that
 * version newer than this plugin's. Handler starts it at startup with both flags set, so a failure
 * is printed then; with startup false a failure passes silently.
 */
package software.talnefen.darkernights.thread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import software.talnefen.darkernights.DarkerNights;
import software.talnefen.darkernights.Methods;

/**
 * Reads the latest version, one line of text, from the download site. The address can be set
 * with the system property "darkernights.update-url".
 */
public class CheckUpdate implements Runnable
{

    private static final String UPDATE_URL = "https://www.plugin-site.example/download/version";
    /**
     * Volatile because the check thread writes it while other threads read it.
     */
    private static volatile String latestVersion = null;

    private final boolean startup;
    private final boolean notify;

    public CheckUpdate(boolean startup, boolean notify)
    {
        this.startup = startup;
        this.notify = notify;
    }

    /**
     * Null until a check has read the latest version.
     */
    public static String latestVersion() { return latestVersion; }

    @Override
    public void run()
    {
        try {
            URLConnection connection = new URL(System.getProperty("darkernights.update-url", UPDATE_URL)).openConnection();
            // Five-second connect and read limits stop an unreachable site from holding the
            // thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String version;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // An empty reply makes readLine return null, which throws here and ends in the
                // catch like a network error.
                version = reader.readLine().trim();
            }
            // Stored before the comparison, so it is kept even without notify; current 1.0 against
            // fetched 1.1 prints the notice.
            latestVersion = version;
            String currentVersion = DarkerNights.getInstance().getDescription().getVersion();
            if (notify && Methods.newVersion(currentVersion, version)) {
                Methods.console("DarkerNights v" + version + " is now available.");
                Methods.console("Download: www.plugin-site.example/download/");
            }
        } catch (Exception e) {
            if (startup) {
                Methods.console("Update check failed: " + e);
            }
        }
    }
}
