/*
 * Diagnostic subcommand: it sends the player a notice, then prints the player's block position and
 * the world's view distance to standard output.
 */
package software.talnefen.darkernights.command;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import software.talnefen.darkernights.Methods;

public class TestCommand {

    protected static void runCommand(CommandSender user, boolean permission, String[] args) {

        try {
            // A sender that is not a Player, such as the console, fails this cast; the exception
            // is caught and printed and nothing is sent.
            Player player = (Player) user;
            int viewDistance = Methods.getViewDistance(player.getWorld());
            user.sendMessage("§3DarkerNights §f- Darkening Current Chunk.");
            Location location = player.getLocation();
            System.out.println("player location: " + location.getBlockX() + ", " + location.getBlockY() + ", "
                    + location.getBlockZ());
            System.out.println("server view distance: " + viewDistance);
        } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
