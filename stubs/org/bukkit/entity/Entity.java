// Stand-in for Bukkit's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.List;

public interface Entity {
    List<Entity> getPassengers();
}
