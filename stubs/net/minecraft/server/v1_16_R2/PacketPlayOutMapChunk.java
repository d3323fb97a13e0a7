// Compile-only stand-in for Minecraft 1.16's PacketPlayOutMapChunk, which the older version's classes read.
package net.minecraft.server.v1_16_R2;

public class PacketPlayOutMapChunk {
    private int a;
    private int b;
}
