// Stand-in for Bukkit's org.bukkit.entity.Vehicle.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
