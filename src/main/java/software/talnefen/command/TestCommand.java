/*
 * Writes the player's block location and the server view distance to standard output after telling
 * the sender a message.
 */
package software.talnefen.command;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TestCommand {
    protected static void runCommand(CommandSender user, boolean permission, String[] args)
    {
        try {
            // A non-player sender fails this cast, so it gets no message and only a printed stack
            // trace.
            Player player = (Player) user;
            int viewDistance = Bukkit.getServer().getViewDistance();
            user.sendMessage("\u00a73DarkerNights \u00a7f- Darkening Current Chunk.");

            Location location = player.getLocation();
            // Goes to standard output, not to the sender.
            System.out.println("player location: " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());

            System.out.println("server view distance: " + viewDistance);

        } catch (Exception exception){
            exception.printStackTrace();
        }
    }
}
