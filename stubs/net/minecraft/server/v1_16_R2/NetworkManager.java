// Compile-only stand-in for Minecraft 1.16's NetworkManager, which the older version's classes
// read.
package net.minecraft.server.v1_16_R2;

import io.netty.channel.Channel;

public class NetworkManager {
    public Channel channel;
}
