// Stand-in for Bukkit's org.bukkit.entity.Player: the members DarkerNights calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    World getWorld();

    Location getLocation();
}
