// Stand-in for Minecraft 1.19's NetworkManager: the "packet_handler" of a player's channel.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.Packet;

public class NetworkManager extends ChannelInboundHandlerAdapter {
    private final Channel m;

    public NetworkManager(Channel channel) {
        m = channel;
    }

    /** Sends the packet down the channel. */
    public void a(Packet<?> packet) {
        m.writeAndFlush(packet);
    }
}
