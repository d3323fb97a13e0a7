/*
 * Prints a status block to a sender who has permission: the plugin version with an optional
 * latest-version suffix, whether MySQL or SQLite is used, and whether WorldEdit integration is on.
 */
package software.talnefen.command;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

import software.talnefen.DarkerNights;
import software.talnefen.model.Config;
import software.talnefen.darkernights.model.Handler;
import software.talnefen.darkernights.thread.CheckUpdate;

public class StatusCommand {

    protected static void runCommand(final CommandSender player, boolean permission, String[] args) {
        if (permission) {
            PluginDescriptionFile pdfFile = DarkerNights.getInstance().getDescription();
            String versionCheck = "";
            if (Config.GLOBAL_CONFIG.CHECK_UPDATES) {
                // When the latest version is null, the suffix stays empty.
                String latestVersion = CheckUpdate.latestVersion();
                if (latestVersion != null) {
                    versionCheck = " (Latest Version: v" + latestVersion + ")";
                }
            }
            player.sendMessage("\u00a7f----- \u00a73DarkerNights \u00a7f-----");
            // The period follows the installed version, so the output reads e.g. "v1.0. (Latest
            // Version: v1.1)".
            player.sendMessage("\u00a73Version: \u00a7fDarkerNights v" + pdfFile.getVersion() + "." + versionCheck);
            // A single MySQL flag picks between the two backends shown.
            if (Config.GLOBAL_CONFIG.MYSQL) {
                player.sendMessage("\u00a73Database: \u00a7fUsing MySQL.");
            } else {
                player.sendMessage("\u00a73Database: \u00a7fUsing SQLite.");
            }
            if (Handler.worldeditEnabled) {
                player.sendMessage("\u00a73WorldEdit: \u00a7fIntegration enabled.");
            } else {
                player.sendMessage("\u00a73WorldEdit: \u00a7fIntegration disabled.");
            }
            player.sendMessage("\u00a73Download: \u00a7fwww.download.example/download/");
            player.sendMessage("\u00a73Sponsor: \u00a7fwww.sponsor.example");
        } else {
            player.sendMessage("\u00a73DarkerNights \u00a7f- You do not have permission to do that.");
        }
    }
}
