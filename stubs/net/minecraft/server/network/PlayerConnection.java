// Stand-in for Minecraft 1.19's PlayerConnection: a player's side of the connection.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;

public class PlayerConnection {
    private final NetworkManager h;

    public PlayerConnection(NetworkManager networkManager) {
        h = networkManager;
    }

    public void sendPacket(Packet<?> packet) {
        h.a(packet);
    }
}
