// Compile-only stand-in for CraftBukkit 1.16's CraftPlayer, which the older version's classes use.
package org.bukkit.craftbukkit.v1_16_R2.entity;

import net.minecraft.server.v1_16_R2.EntityPlayer;

public abstract class CraftPlayer {
    public abstract EntityPlayer getHandle();
}
