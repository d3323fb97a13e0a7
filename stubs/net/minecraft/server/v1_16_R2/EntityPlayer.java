// Compile-only stand-in for Minecraft 1.16's EntityPlayer, which the older version's classes read.
package net.minecraft.server.v1_16_R2;

public class EntityPlayer {
    public PlayerConnection playerConnection;
}
