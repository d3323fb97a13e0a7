/*
 * Prints the plugin's status to a sender with permission: the installed version, the latest
 * version when update checks are enabled and a result is available, whether MySQL or SQLite is in
 * use, and whether WorldEdit integration is on.
 */
package software.talnefen.darkernights.command;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

import software.talnefen.darkernights.DarkerNights;
import software.talnefen.darkernights.model.Config;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.thread.CheckUpdate;

public class StatusCommand
{

    protected static void runCommand(CommandSender player, boolean permission, String[] args)
    {
        if (!permission)
        {
            player.sendMessage("§3DarkerNights §f- You do not have permission to do that.");
            return;
        }

        PluginDescriptionFile pdfFile =DarkerNights.getInstance().getDescription();

        // Stays empty unless update checks are enabled and CheckUpdate.latestVersion returns
        // non-null, so the line then reads, for example, "DarkerNights v1.2. (Latest Version:
        // v1.3)".
        String versionCheck = "";

        if (Config.GLOBAL_CONFIG.CHECK_UPDATES)
        {
            String latestVersion = CheckUpdate.latestVersion();
            if (latestVersion != null)
            {
                versionCheck = " (Latest Version: v" + latestVersion + ")";
            }
        }

        player.sendMessage("§f----- §3DarkerNights §f-----");
        player.sendMessage("§3Version: §fDarkerNights v" + pdfFile.getVersion() + "." + versionCheck);
        // The database line depends only on the MYSQL config flag; false is reported as SQLite.
        if (Config.GLOBAL_CONFIG.MYSQL) {
            player.sendMessage("§3Database: §fUsing MySQL.");
        } else {
            player.sendMessage("§3Database: §fUsing SQLite.");
        }

        if (Handler.worldeditEnabled) {
            player.sendMessage("§3WorldEdit: §fIntegration enabled.");
        } else {
            player.sendMessage("§3WorldEdit: §fIntegration disabled.");
        }
        player.sendMessage("§3Download: §fwww.plugin-site.example/download/");
        player.sendMessage("§3Sponsor: §fwww.sponsor-host.example");
    }
}
