// Stand-in for Minecraft 1.19's EnumSkyBlock: the kinds of light.
package net.minecraft.world.level;

public enum EnumSkyBlock {
    SKY
}
