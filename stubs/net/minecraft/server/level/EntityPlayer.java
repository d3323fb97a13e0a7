// Stand-in for Minecraft 1.19's EntityPlayer: a player on the server, with its connection.
package net.minecraft.server.level;

import net.minecraft.server.network.PlayerConnection;

public class EntityPlayer {
    public final PlayerConnection b;

    public EntityPlayer(PlayerConnection connection) {
        b = connection;
    }
}
